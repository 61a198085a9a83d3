/*
 * Queues APK downloads through the Android DownloadManager, tagging each one with a PLAYER or
 * KEEPER flag. Every public entry point funnels into the UpdateCheckResponse form of downloadUrl,
 * which runs on an IO coroutine: for PLAYER it first checks the file name against the installed
 * target package, then removes any old file of that name in App.APK_FOLDER. It then switches to
 * Main to enqueue the request. The id that enqueue returns becomes the key in
 * App.fileDownloadIdMap for the file name, flag, hash and command context. Calls return at once,
 * and the download finishes asynchronously.
 */
package kr.galrirel.keeper.v2.util

import android.app.DownloadManager
import android.content.Context
import android.net.Uri

import com.orhanobut.logger.Logger

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kr.galrirel.keeper.v2.App
import kr.galrirel.keeper.v2.api.response.UpdateCheckResponse
import kr.galrirel.keeper.v2.data.CommandReportContext
import kr.galrirel.keeper.v2.data.DownloadFileData

class DownloadManagerController(
    var context: Context
) {
    /**
     * Fetched once at construction, so every request from this instance goes through the same
     * service.
     */
    private var downloadManager: DownloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    companion object{
        private const val TAG = "DownloadManagerUtil"
        /**
         * These are the flag values stored with each download, and only PLAYER triggers the
         * file-name filter.
         */
        const val PLAYER = "Update"
        const val KEEPER = "Keeper"
    }


    /**
     * Player 최신 버전 파일
     */
    fun downloadPlayerAppInstallFile(data: UpdateCheckResponse, commandContext: CommandReportContext? = null){
        // The PLAYER flag means the file name must match the installed target package before
        // anything is fetched.
        downloadUrl(data, PLAYER, commandContext)
    }

    /**
     * Keeper 최신 버전 파일
     */
    fun downloadKeeperInstallFile(data: UpdateCheckResponse, commandContext: CommandReportContext? = null){
        // KEEPER downloads skip the file-name check and go straight to delete-and-enqueue.
        downloadUrl(data, KEEPER, commandContext)
    }

    /**
     * Returns right away; the real work happens in a coroutine on a new scope that no lifecycle
     * owns, so nothing here cancels it.
     */
    private fun downloadUrl(data: UpdateCheckResponse, flag: String, commandContext: CommandReportContext? = null){
        Logger.i(data.toString())
        // The file name is the last path segment of the URL, e.g. ".../GalriRel_player_1.2.apk"
        // gives "GalriRel_player_1.2.apk".
        val filename = data.url.split("/").last()
        CoroutineScope(Dispatchers.IO).launch {
            if (flag == PLAYER) {
                val targetPackage = PackageUtil.getGalriRelTargetPackageName(context)
                // The file-name pattern depends on the target package. For "kr.galrirel.player",
                // "GalriRel_player_1.2.apk" passes and "GalriRel_player.iv_1.2.apk" is rejected.
                // Any other package rejects every file.
                val shouldDownload = when (targetPackage) {
                    "kr.galrirel.viewer" -> filename.startsWith("GalriRel_player.iv_") && filename.endsWith(".apk")
                    "kr.galrirel.information" -> filename.startsWith("GalriRel_player.ik_") && filename.endsWith(".apk")
                    "kr.galrirel.player" -> filename.startsWith("GalriRel_player_") &&
                        !filename.startsWith("GalriRel_player.iv_") &&
                        !filename.startsWith("GalriRel_player.ik_") &&
                        filename.endsWith(".apk")
                    else -> false
                }

                // A skipped download is only logged, and any file already in the APK folder is
                // left untouched.
                if (!shouldDownload) {
                    App.util.writeLogToFile("update", "download skipped | target=$targetPackage | file=$filename | reason=not matched")
                    return@launch
                }
            }
            // The destination is fixed by name alone, so a repeat download of the same file
            // targets the same path.
            val apkFile = File(App.APK_FOLDER, filename)
            try {
                // Clears any earlier copy before the new download writes there. If this throws,
                // the error is logged and the download still goes ahead.
                existFileDelete(apkFile)
                App.util.writeLogToFile("update", "downloadUrl in exist old file delete : ${apkFile.path.split("/").last()}")
                Logger.i("downloadUrl in exist old file delete : ${apkFile.path.split("/").last()}")

            }catch ( e: Exception){
                App.util.writeLogToFile("update", "downloadUrl in exist old file delete e:${e.message}")
                Logger.e("downloadUrl in exist old file delete e:${e.message}")

            }

            // The request is built, enqueued and recorded in the map on the main thread.
            withContext(Dispatchers.Main){
                // The notification stays visible, and the download may use metered and roaming
                // networks without needing the device to be charging.
                val request = DownloadManager.Request(Uri.parse(data.url))
                    .setTitle("")
                    .setDescription("")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setDestinationUri(Uri.fromFile(apkFile))
                    .setRequiresCharging(false)
                    .setAllowedOverMetered(true)
                    .setAllowedOverRoaming(true)

                App.util.writeLogToFile("update", "download start : ${filename}")
                val enqueue = downloadManager.enqueue(request)
                Logger.i("$TAG | path :  ${apkFile.absolutePath} $enqueue")
                // The key is the id returned by enqueue, so a later lookup by that id gets the
                // flag, hash and command context back.
                App.fileDownloadIdMap[enqueue] = DownloadFileData(
                    fileName = filename,
                    flag = flag,
                    hash = data.hash,
                    commandContext = commandContext
                )
            }
        }
    }

    /**
     * This overload takes a bare URL and always downloads as PLAYER.
     */
    fun downloadPlayerAppInstallFile(sourceUrl: String, commandContext: CommandReportContext? = null) {
        downloadUrl(sourceUrl, PLAYER, commandContext)
    }

    /**
     * Wraps the URL in an UpdateCheckResponse with only url set, so the other fields, hash
     * included, keep their constructor defaults.
     */
    private fun downloadUrl(sourceUrl: String, flag: String, commandContext: CommandReportContext? = null) {
        downloadUrl(
            data = UpdateCheckResponse(url = sourceUrl),
            flag = flag,
            commandContext = commandContext
        )
    }

    /**
     * File.delete returns false when nothing was there, and that result is only logged, never
     * acted on.
     */
    private suspend fun existFileDelete(targetFile: File){
        val delete = targetFile.delete()
        Logger.e("$targetFile delete? ${delete}")
    }
}
