/*
 * Handles system download-complete broadcasts. It looks up the metadata registered for the
 * download id in App.fileDownloadIdMap, then queries DownloadManager for that row's status on an
 * IO coroutine. On success it resolves a file name and checks the file against an expected hash.
 * It then installs the APK on the main thread only if the name matches the kind expected for the
 * log type and monitor role. The other outcomes each clear App.isUpdateProcessing and send a
 * failed command report with an error code, and goAsync keeps the broadcast open until the
 * coroutine calls finish.
 */
package kr.galrirel.keeper.v2.receiver

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.orhanobut.logger.Logger
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.galrirel.keeper.v2.App
import kr.galrirel.keeper.v2.monitor.MonitorContext
import kr.galrirel.keeper.v2.util.MqReportUtil

class DownloadBroadcastReceiver : BroadcastReceiver() {

    /**
     * Assigned at the top of every onReceive, before anything reads downloadManager, because the
     * lazy delegate needs it on first access.
     */
    private lateinit var mContext: Context
    /**
     * Resolved once per receiver instance, on the first query.
     */
    private val downloadManager: DownloadManager by lazy { mContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager }

    override fun onReceive(context: Context, intent: Intent) {
        mContext = context
        // Other actions return before goAsync, so no pending result is left open.
        if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return

        // The value is -1 when the extra is absent; no map entry matches it, so dd is null and the
        // fallbacks below apply.
        val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        val dd = App.fileDownloadIdMap[downloadId]
        val ctx = dd?.commandContext
        // With no map entry the log type is "Update", which routes the install choice through
        // MonitorContext below.
        val logType = dd?.flag ?: "Update"
        val expectedHashFromMap = dd?.hash

        // goAsync lets the work outlive the return of onReceive; pending.finish at the end of the
        // coroutine releases it.
        val pending = goAsync()
        val ioScope = CoroutineScope(Dispatchers.IO)
        ioScope.launch {
            // Starts from the registered name; it is empty when there is no entry, which triggers
            // the cursor-based name lookup on success.
            var fileName: String = dd?.fileName ?: ""

            val query = DownloadManager.Query().setFilterById(downloadId)
            // A null cursor or an empty result skips all handling, so no report is sent and the
            // map entry stays.
            downloadManager.query(query)?.use { c ->
                if (c.moveToFirst()) {
                    val statusIdx = c.getColumnIndex(DownloadManager.COLUMN_STATUS)
                    val status = c.getInt(statusIdx)

                    // Only STATUS_SUCCESSFUL leads to install; any other status, paused ones
                    // included, is reported as a download error.
                    when (status) {
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            // 성공 시 다운로드 URI에서 파일명 추출
                            if (fileName.isNullOrBlank()) {
                                val uriIdx = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                                if (uriIdx >= 0) {
                                    val uriStr = c.getString(uriIdx)
                                    if (!uriStr.isNullOrBlank()) {
                                        // The last path segment becomes the name, e.g. a local URI
                                        // ending "/Download/GalriRel_keeper.2.apk" gives
                                        // "GalriRel_keeper.2.apk".
                                        val uri = Uri.parse(uriStr)
                                        val path = uri.path
                                        fileName = path?.substringAfterLast('/') ?: ""
                                    }
                                }
                                // 보조: COLUMN_LOCAL_FILENAME
                                if (fileName.isNullOrBlank()) {
                                    val filenameIdx = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)
                                    if (filenameIdx >= 0) {
                                        val path = c.getString(filenameIdx)
                                        fileName = path?.substringAfterLast('/') ?: ""
                                    }
                                }
                            }
                            // Logged before the blank check, so a missing name still produces a
                            // success line with an empty name.
                            App.util.writeLogToFile(logType, "download success : $fileName")
                            if (fileName.isNullOrBlank()) {
                                App.isUpdateProcessing = false
                                ctx?.let {
                                    MqReportUtil.sendCommandReport(it.uuid ?: "", false, it.event, it.by, "E08_FileNotFound")
                                } ?: MqReportUtil.sendCommandReport("", false, null, null, "E08_FileNotFound")
                                App.util.writeLogToFile(logType, "download success but filename missing (id=$downloadId)")
                                // Leaves the use block early; the map entry is not removed on this
                                // path.
                                return@use
                            }

                            // Built from App.APK_FOLDER and the bare name rather than the
                            // download's own path, so hash check and install both read the file at
                            // that location.
                            val targetFile = File(App.APK_FOLDER, fileName)

                            // The expected hash comes first from the value registered with the
                            // download, then from App.pref.downloadHash, else none; with none,
                            // checkHash is true and the file is not verified. Exceptions from
                            // hashing or from the main-thread block land in the catch below.
                            try {
                                // ---- 해시 검증: 메시지 해시 우선, 없으면 pref 사용 ----
                                val expectHash = when {
                                    // 1) 메시지에서 온 해시 최우선
                                    !expectedHashFromMap.isNullOrBlank() -> expectedHashFromMap
                                    // 2) 백업으로 최신 pref 사용
                                    !App.pref.downloadHash.isNullOrBlank() -> App.pref.downloadHash
                                    else -> null
                                }

                                // 기대 해시가 없으면 검증 없이 통과
                                val checkHash = expectHash.isNullOrBlank() || App.util.verifyFileHash(targetFile, expectHash)
                                // Install decision and reporting run on the main thread while the
                                // IO coroutine suspends until they finish.
                                withContext(Dispatchers.Main) {
                                    if (checkHash) {
                                        if(!expectHash.isNullOrBlank())
                                            App.util.writeLogToFile(logType, "hash check success : $fileName")
                                        // Example: "GalriRel_keeper.3.apk" is a keeper APK,
                                        // "GalriRel_player.iv_3.apk" a viewer APK,
                                        // "GalriRel_player_3.apk" a player APK; each also needs
                                        // the ".apk" suffix.
                                        val isKeeperApk = fileName.startsWith("GalriRel_keeper.") && fileName.endsWith(".apk")
                                        val isViewerApk = fileName.startsWith("GalriRel_player.iv_") && fileName.endsWith(".apk")
                                        val isPlayerApk = fileName.startsWith("GalriRel_player_") && !fileName.startsWith("GalriRel_player.iv_") && fileName.endsWith(".apk")

                                        // "Keeper" accepts only keeper files; any other log type
                                        // depends on the device role, with viewer checked before
                                        // player, and no role means no install.
                                        val shouldInstall = when (logType) {
                                            "Keeper" -> isKeeperApk
                                            else -> when {
                                                MonitorContext.isViewer -> isViewerApk
                                                MonitorContext.isPlayer -> isPlayerApk
                                                else -> false
                                            }
                                        }

                                        if (shouldInstall) {
                                            App.util.writeLogToFile(logType, "install allowed | target=${MonitorContext.targetPkg} | file=$fileName")
                                            // isUpdateProcessing is not reset on this path; only
                                            // the failure branches here reset it.
                                            App.util.installApp(targetFile, logType)
                                        } else {
                                            // A name that fails the match is reported with the
                                            // same code as a missing file.
                                            App.isUpdateProcessing = false
                                            ctx?.let {
                                                MqReportUtil.sendCommandReport(it.uuid ?: "", false, it.event, it.by, "E08_FileNotFound")
                                            } ?: MqReportUtil.sendCommandReport("", false, null, null, "E08_FileNotFound")
                                            App.util.writeLogToFile(logType, "install skipped | target=${MonitorContext.targetPkg} | file=$fileName | reason=not matched")
                                        }
                                    } else {
                                        // Reached only when an expected hash existed and
                                        // verification returned false.
                                        App.isUpdateProcessing = false
                                        ctx?.let {
                                            MqReportUtil.sendCommandReport(it.uuid ?: "", false, it.event, it.by, "E02_HashCheckErr")
                                        } ?: MqReportUtil.sendCommandReport("", false, null, null, "E02_HashCheckErr")
                                        App.util.writeLogToFile(logType, "hash check failed : $fileName")
                                    }
                                }
                            } catch (e: Exception) {
                                // The exception message is appended to the report code, or
                                // "unknown" when it is null.
                                App.isUpdateProcessing = false
                                ctx?.let {
                                    MqReportUtil.sendCommandReport(it.uuid ?: "", false, it.event, it.by, "E04_InstallError_${e.message ?: "unknown"}")
                                } ?: MqReportUtil.sendCommandReport("", false, null, null, "E04_InstallError_${e.message ?: "unknown"}")
                                App.util.writeLogToFile(logType, "install failed : ${e.message}")
                                Logger.i(e.message.toString())
                            } finally {
                                // Runs after install, skip, hash failure or exception alike, so
                                // the entry is dropped on every outcome of the try.
                                App.fileDownloadIdMap.remove(downloadId)
                            }
                        }
                        else -> {
                            // 실패/보류 사유 코드 세분화 로깅
                            val reasonIdx = c.getColumnIndex(DownloadManager.COLUMN_REASON)
                            // -1 when the column is missing, which falls through to
                            // "ERROR_UNKNOWN".
                            val reason = if (reasonIdx >= 0) c.getInt(reasonIdx) else -1
                            // Maps the reason to its constant name for the log line only; the
                            // report always carries "E01_DownloadErr".
                            val reasonText = when (reason) {
                                DownloadManager.ERROR_FILE_ERROR -> "ERROR_FILE_ERROR"
                                DownloadManager.ERROR_HTTP_DATA_ERROR -> "ERROR_HTTP_DATA_ERROR"
                                DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "ERROR_UNHANDLED_HTTP_CODE"
                                DownloadManager.ERROR_INSUFFICIENT_SPACE -> "ERROR_INSUFFICIENT_SPACE"
                                DownloadManager.ERROR_DEVICE_NOT_FOUND -> "ERROR_DEVICE_NOT_FOUND"
                                DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "ERROR_FILE_ALREADY_EXISTS"
                                DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "ERROR_TOO_MANY_REDIRECTS"
                                DownloadManager.ERROR_CANNOT_RESUME -> "ERROR_CANNOT_RESUME"
                                DownloadManager.PAUSED_QUEUED_FOR_WIFI -> "PAUSED_QUEUED_FOR_WIFI"
                                DownloadManager.PAUSED_WAITING_FOR_NETWORK -> "PAUSED_WAITING_FOR_NETWORK"
                                DownloadManager.PAUSED_WAITING_TO_RETRY -> "PAUSED_WAITING_TO_RETRY"
                                DownloadManager.PAUSED_UNKNOWN -> "PAUSED_UNKNOWN"
                                else -> "ERROR_UNKNOWN"
                            }
                            App.isUpdateProcessing = false
                            val uuid = ctx?.uuid ?: ""
                            // Without a map entry the uuid is empty and event and by are null.
                            MqReportUtil.sendCommandReport(uuid, false, ctx?.event, ctx?.by, "E01_DownloadErr")
                            // dd is written through its string form, which is "null" when there is
                            // no entry.
                            App.util.writeLogToFile(logType, "Error $dd ${reasonText}")
                            App.fileDownloadIdMap.remove(downloadId)
                        }
                    }
                }
            }
            // Reached after every cursor path; it completes the broadcast held open by goAsync.
            pending.finish()
        }
    }
}
