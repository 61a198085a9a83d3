/*
 * Keeps a player app and this keeper app current and running: it accepts update requests, installs
 * downloaded APKs through PackageInstaller, force-stops and relaunches the monitored player
 * package, and reboots the device. Update requests pass through the shared App.isUpdateProcessing
 * flag and are then handed to App.downloadManager, with a command report sent through MqReportUtil
 * when a request is refused. installApp streams an APK into an installer session, and its final
 * status is delivered to UpdateStatusReceiver. Layout and config JSON come from App.CONFIG_FOLDER,
 * and a version marker is kept in App.DATA_FOLDER. Diagnostics go to Logcat and to daily text
 * files in App.LOG_FOLDER, mostly written through App.util rather than this instance.
 */
package kr.galrirel.keeper.v2.util

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.PowerManager
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.orhanobut.logger.Logger
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.galrirel.keeper.v2.App
import kr.galrirel.keeper.v2.api.response.ConfigResponse
import kr.galrirel.keeper.v2.api.response.UpdateCheckResponse
import kr.galrirel.keeper.v2.data.CommandReportContext
import kr.galrirel.keeper.v2.data.ConfigData
import kr.galrirel.keeper.v2.data.LayoutData
import kr.galrirel.keeper.v2.monitor.MonitorContext
import kr.galrirel.keeper.v2.receiver.UpdateStatusReceiver

/**
 * The Context passed in is used only by installApp; the other methods reach the application
 * context through App.context().
 */
class KeeperUtil(private val context: Context) {
    companion object {
        private const val PLAYER = "Update"
        /**
         * Compared with the flag argument of installApp to decide that the APK replaces this app
         * itself rather than the player.
         */
        private const val KEEPER = "Keeper"
    }

    private val lastHeartbeatTsMap = mutableMapOf<String, Long>()

    // 숨은 API forceStopPackage 를 리플렉션으로 호출
    private fun forceStopApp(packageName: String) {
        // Calls the hidden ActivityManager.forceStopPackage by reflection. Any failure, such as a
        // missing method or a refused call, is only logged, so restartPlayerApp still goes on to
        // the launch.
        try {
            val am = App.context().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val method = ActivityManager::class.java.getMethod("forceStopPackage", String::class.java)
            method.invoke(am, packageName)

            App.util.writeLogToFile("forceStopApp", "force-stop applied | pkg=$packageName")
        } catch (e: Exception) {
            e.printStackTrace()
            // Method.invoke wraps errors from the target in InvocationTargetException, so the
            // cause's class and message are logged next to the outer ones.
            val errCls = e.javaClass.simpleName
            val errMsg = e.message ?: "no-message"
            val cause = e.cause
            val causeCls = cause?.javaClass?.simpleName ?: "no-cause"
            val causeMsg = cause?.message ?: "no-cause-message"

            App.util.writeLogToFile(
                "forceStopApp",
                "force-stop not applied | pkg=$packageName | error=$errCls | msg=$errMsg | cause=$causeCls:$causeMsg | continue=launch"
            )
        }
    }

    private fun launchApp(packageName: String) {
        try {
            // Logs the name's length and character codes so that stray whitespace or invisible
            // characters in the stored package name show up in Logcat.
            Log.e("KEEPER", "pkg=[$packageName], len=${packageName.length}")
            Log.e("KEEPER", "codes=" + packageName.map { it.code }.joinToString())
            Log.e("KEEPER", "lastCode=${packageName.last().code}")

            val pm = App.context().packageManager
            val launchIntent = pm.getLaunchIntentForPackage(packageName)
            Log.e("KEEPER", "launchIntent=$launchIntent")

            if (launchIntent != null) {
                // NEW_TASK is needed to start an activity from a non-activity context, and
                // CLEAR_TASK makes the player start on a fresh task instead of resuming its old
                // stack.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                App.context().startActivity(launchIntent)
            } else {
                Log.e("KEEPER", "Failed to find launch intent for [$packageName]")
                // Throwing instead of returning is what makes restartPlayerApp record
                // launch=false.
                throw IllegalStateException("launch intent not found for [$packageName]")
            }
        } catch (e: Exception) {
            Log.e("KEEPER", "Exception: ${e.javaClass.simpleName}: ${e.message}", e)
            throw e
        }
    }

    private fun isOperating(): Boolean {
        val opHours = readInfoOpHoursData()
        if (opHours != null && opHours.isNotEmpty() && opHours.length == 168) {
            val calendar = Calendar.getInstance()
            val day = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val index = (day * 24) + hour

            return opHours[index] == '1'
        }

        return true
    }

    private fun readInfoOpHoursData(): String? {
        val infoFile = File(App.DATA_FOLDER, "info.json")

        var data: String? = ""
        try {
            val infoFis = FileInputStream(infoFile)
            val infoIsr = InputStreamReader(infoFis)
            val infoBr = BufferedReader(infoIsr)

            var line: String?
            infoBr.use {
                while (infoBr.readLine().also { line = it } != null) {
                    data += line
                }
            }

            Logger.e("readInfoData $data")
            Logger.i(data)
        } catch (e: IOException) {
            Logger.e("readInfoData:" + e.message)
            data = null
        }

        return data
    }

    /**
     * This overload takes only a URL. A null URL becomes an empty one, which the blank-URL check
     * in the main overload rejects with E07_FileUrlNotFound.
     */
    fun update(isTest: Boolean = false, fileUri: String?, flag: String = "Update", commandContext: CommandReportContext? = null) =
        update(isTest, UpdateCheckResponse(url = fileUri ?: ""), flag, commandContext)

    fun update(isTest: Boolean = false, data: UpdateCheckResponse?, flag: String, commandContext: CommandReportContext? = null) {
        Logger.e("$isTest | isUpdateProcessing=${App.isUpdateProcessing}")

        // Test mode returns before any report is sent, so a test request leaves no command report.
        if (isTest) {
            App.util.writeLogToFile(flag, "cancel : test mode.")
            return
        }

        // Only one update runs at a time. The flag is set below, and any request that arrives
        // while it is true is rejected with E05_UpdateAlreadyRunning. Without a command context,
        // the report carries an empty uuid.
        if (App.isUpdateProcessing) {
            MqReportUtil.sendCommandReport(commandContext?.uuid ?: "", false, commandContext?.event, commandContext?.by, "E05_UpdateAlreadyRunning")
            App.util.writeLogToFile(flag, "cancel : update already processing.")
            return
        }

        if (data?.url.isNullOrBlank()) {
            MqReportUtil.sendCommandReport(commandContext?.uuid ?: "", false, commandContext?.event, commandContext?.by, "E07_FileUrlNotFound")
            App.util.writeLogToFile(flag, "cancel : No such a Server APK file URI")
            return
        }

        // The flag and timestamp are set only after every check has passed, so a rejected request
        // never blocks later ones.
        App.isUpdateProcessing = true
        App.pref.updateTime = System.currentTimeMillis()
        data?.let { App.downloadManager.downloadPlayerAppInstallFile(it, commandContext) }
    }

    /**
     * Unlike update, this does not check isUpdateProcessing. On a blank URL it clears that flag
     * before reporting E07_FileUrlNotFound.
     */
    fun updateKeeperApp(data: UpdateCheckResponse?, commandContext: CommandReportContext? = null) {
        Logger.e("isUpdateProcessing=${App.isUpdateProcessing}")
        if (data?.url.isNullOrBlank()) {
            App.isUpdateProcessing = false
            MqReportUtil.sendCommandReport(commandContext?.uuid ?: "", false, commandContext?.event, commandContext?.by, "E07_FileUrlNotFound")
            App.util.writeLogToFile("Keeper", "cancel : No such a Server APK file URI")
            return
        }
        App.pref.updateTime = System.currentTimeMillis()
        App.downloadManager.downloadKeeperInstallFile(data, commandContext)
    }

    /**
     * Accepts either a bare JSON array of layouts or an object with a layouts field. It keeps the
     * lanes of layouts typed "chan", dropping blank and repeated lanes in first-seen order, so
     * lanes A, blank, A, B give [A, B]. A missing file gives an empty list, and a parse error is
     * logged and also gives an empty list.
     */
    fun getLaneList(): List<String> {
        val configFile = File(App.CONFIG_FOLDER, "layout_config.json")
        if (!configFile.exists()) return emptyList()

        return try {
            val raw = configFile.readText().trim()
            val gson = Gson()
            val layouts: List<LayoutData> = if (raw.startsWith("[")) {
                val listType = object : TypeToken<List<LayoutData>>() {}.type
                gson.fromJson(raw, listType)
            } else {
                val config = gson.fromJson(raw, ConfigResponse::class.java)
                // Null entries are dropped, and a missing layouts field yields an empty list.
                config.layouts?.filterNotNull() ?: emptyList()
            }

            layouts
                .filter { it.type == "chan" }
                .map { it.lane }
                .filter { it.isNotBlank() }
                .distinct()
        } catch (e: Exception) {
            App.util.writeLogToFile("LaneList", "layout_config.json parsing error: ${e.message}")
            emptyList()
        }
    }

    /**
     * Joins the lines without separators and parses the result as ConfigData. Only IOException is
     * caught, so a missing or unreadable file is logged and returns null.
     */
    fun readConfig(): ConfigData? {
        val confFile = File(App.CONFIG_FOLDER, "config.json")
        var data: ConfigData?
        try {
            val confFis = FileInputStream(confFile)
            val confIsr = InputStreamReader(confFis)
            val confBr = BufferedReader(confIsr)
            var line: String?
            var config: String? = ""

            confBr.use {
                while (confBr.readLine().also { line = it } != null) {
                    config += line
                }
            }

            data = Gson().fromJson(config, ConfigData::class.java)
            Logger.i(data.toString())
        } catch (e: IOException) {
            App.util.writeLogToFile("[CONFIG]", e.message.toString())
            Logger.e("readConfig:" + e.message)
            data = null
        }

        return data
    }

    /**
     * ---------------------------------- 버전 정보 파일 -----------------------------------------------------------
     */
    @Throws(IOException::class)
    fun writeVersion() {
        // Overwrites version.txt with the running version name. If the file cannot be opened, the
        // error is printed and nothing is written, without throwing.
        var fos: FileOutputStream? = null

        val path = App.DATA_FOLDER
        if (!path.exists()) path.mkdirs()

        val file = File(path, "version.txt")

        try {
            fos = FileOutputStream(file, false)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        fos?.use { it.write(App.VERSION_NAME().toByteArray()) }
    }

    /**
     * file version compare
     */
    @Throws(IOException::class)
    fun checkVersionByFile(): Boolean = checkVersionByFile(App.VERSION_NAME())

    /**
     * Returns true only when the last line of version.txt equals versionName. On a mismatch, or
     * when the file is missing or unreadable, the file is rewritten. The first call after a
     * version change therefore returns false, and later calls return true.
     */
    @Throws(IOException::class)
    private fun checkVersionByFile(versionName: String): Boolean {
        var result = false
        try {
            val versionFile = File(App.DATA_FOLDER, "version.txt")
            val fis = FileInputStream(versionFile)
            val isr = InputStreamReader(fis)
            val br = BufferedReader(isr)
            var line: String?
            var data = ""

            br.use {
                while (br.readLine().also { line = it } != null) {
                    // Each line replaces the previous one, so only the last line is compared.
                    data = line ?: ""
                }
            }

            result = data == versionName
            if (!result) writeVersion()
        } catch (e: Exception) {
            Logger.e("checkVersionByFile(versionName=$versionName) e: ${e.message}")
            writeVersion()
            result = false
        }
        return result
    }

    /**
     * ---------------------------------- API 로그 파일 --------------------------------------------------------------
     */
    fun writeApiLog(success: String, tag: String, message: String) {
        // Removes whitespace around colons, commas and braces so a JSON body fits on one compact
        // line, for example { "a" : 1 , "b" : 2 } becomes {"a":1,"b":2}. Text inside string values
        // is changed the same way.
        var rep = message.replace("\\s*:\\s*".toRegex(), ":")
        rep = rep.replace("\\s*,\\s*".toRegex(), ",")
        rep = rep.replace("\\{\\s*".toRegex(), "{")
        rep = rep.replace("\\s*\\}".toRegex(), "}")

        // String.replace with a String argument is literal, so these replace the escape text
        // backslash-r and backslash-n as it appears in serialized JSON, not real line-break
        // characters.
        val msg = "[KEEPER][$tag]  $success  $rep"
            .replace("\\r\\n", " ")
            .replace("\\r", " ")
            .replace("\\n", " ")
        writeApiLog(msg)
    }

    private fun writeApiLog(message: String) {
        var fos: FileOutputStream? = null
        // The date picks one appended file per day, log_api_ followed by the date, and each line
        // starts with the time to the millisecond.
        val date = SimpleDateFormat("yyyy.MM.dd", Locale.KOREA).format(System.currentTimeMillis())
        val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.KOREA).format(System.currentTimeMillis())
        val path = App.LOG_FOLDER
        if (!path.exists()) path.mkdirs()
        val file = File(path, "log_api_" + date + ".txt")

        try {
            fos = FileOutputStream(file, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // If the open failed, fos is null and the entry is dropped without an exception.
        fos?.use { it.write("$time  $message\n".toByteArray()) }
    }

    /**
     * ---------------------------------- 키퍼 로그 파일 -----------------------------------------------------------
     */
    fun writeLogToFile(message: String) {
        writeLogToFileInternal(null, message)
    }

    fun writeLogToFile(tag: String, message: String) {
        writeLogToFileInternal(tag, message)
    }

    /**
     * Appends one line per call to the daily log_keeper file: the time, two spaces, then the
     * message, prefixed with the tag in brackets. For example, tag Keeper and message done at
     * 14:03:05.123 give "14:03:05.123  [Keeper] done".
     */
    private fun writeLogToFileInternal(tag: String?, message: String) {
        var fos: FileOutputStream? = null

        val date = SimpleDateFormat("yyyy.MM.dd", Locale.KOREA).format(System.currentTimeMillis())
        val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.KOREA).format(System.currentTimeMillis())

        // file log 기록
        val msg = message
            .replace("\\r\\n", " ")
            .replace("\\r", " ")
            .replace("\\n", " ")

        val path = App.LOG_FOLDER
        if (!path.exists()) path.mkdirs()
        val file = File(path, "log_keeper_" + date + ".txt")

        // A null or blank tag writes the message without a prefix.
        val msgLabel = if (tag.isNullOrBlank()) msg else "[$tag] $msg"

        try {
            fos = FileOutputStream(file, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // As in writeApiLog, a failed open silently drops the line.
        fos?.use { it.write("$time  $msgLabel\n".toByteArray()) }
    }

    /**
     * ---------------------- 파일 해시 검사 ---------------------------------------
     */
    suspend fun verifyFileHash(file: File?, expectedHash: String?): Boolean {
        // Hashes the file on Dispatchers.IO and compares case-insensitively, so an uppercase
        // expected hash still matches. A null file, a null hash or any exception gives false.
        return try {
            if (file != null && expectedHash != null) {
                withContext(Dispatchers.IO) {
                    val actualHash = calculateSHA256(file)
                    val isMatch = expectedHash.lowercase() == actualHash.lowercase()
                    Log.e(
                        "HASH VERIFICATION",
                        "Match: $isMatch | Expected: ${expectedHash.lowercase()}, Actual: ${actualHash.lowercase()}"
                    )
                    isMatch
                }
            } else false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Streams the file through SHA-256 in 1 KiB blocks and renders the 32-byte digest as 64
     * lowercase hex characters. A read error gives an empty string.
     */
    private fun calculateSHA256(file: File): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(1024)
                var bytesRead: Int
                while (input.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            }
            digest.digest().joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            ""
        }
    }

    // 플레이어 강제 종료 후 재시작
    fun restartPlayerApp() {
        // The restart time is stored before the package check, so it is updated even when the
        // restart is skipped.
        App.pref.restartTime = System.currentTimeMillis()

        val packageName = MonitorContext.targetPkg
        // A null or blank MonitorContext.targetPkg skips the restart, which also keeps launchApp
        // from seeing an empty name.
        if (packageName.isNullOrBlank()) {
            val msg = "restart skipped | target package not found"
            Logger.e(msg)
            App.util.writeLogToFile("restartPlayerApp", msg)
            return
        }

        App.util.writeLogToFile("restartPlayerApp", "Using package name: $packageName")

        try {
            // forceStopApp handles its own failures, so the launch is attempted either way and
            // only a launch failure reaches the catch below.
            forceStopApp(packageName)
            launchApp(packageName)

            // launchApp rethrows a missing launch intent or a failed start, so launch=true is
            // logged only when the activity was started.
            val msg = "restart result | pkg=$packageName | mode=force-stop-launch | launch=true | err=null"
            Logger.i(msg)
            App.util.writeLogToFile("restartPlayerApp", msg)
        } catch (e: Exception) {
            val err = "${e.javaClass.simpleName}: ${e.message}"
            val msg = "restart result | pkg=$packageName | mode=force-stop-launch | launch=false | err=$err"
            Logger.e(msg)
            App.util.writeLogToFile("restartPlayerApp", msg)
        }
    }

    fun rebootDevice(isTest: Boolean = false) {
        try {
            // Test mode skips only the timestamp; the reboot is still requested.
            // PowerManager.reboot needs the REBOOT permission, and a refusal is caught and logged.
            if (!isTest) App.pref.rebootTime = System.currentTimeMillis()
            val pm = App.context().getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.reboot(null)
        } catch (e: Exception) {
            Logger.e("rebootDevice | Error: ${e.message}")
        }
    }

    @SuppressLint("WrongConstant")
    fun installApp(file: File?, flag: String = "Update") {
        // A null or missing file ends the install with a log entry and no command report.
        if (file == null || !file.exists()) {
            App.util.writeLogToFile("update", "File not found: ${file?.absolutePath}")
            return
        }

        val pm = context.packageManager
        val installer = pm.packageInstaller

        // 대상 패키지: KEEPER면 자기 자신, 그 외에는 플레이어 패키지
        val targetPkg = try {
            // KEEPER installs over this app. Any other flag targets the package from PackageUtil,
            // falling back to kr.galrirel.player when that lookup returns null or throws.
            when (flag) {
                KEEPER -> context.packageName
                else -> PackageUtil.getGalriRelTargetPackageName(context) ?: "kr.galrirel.player"
            }
        } catch (_: Exception) {
            if (flag == KEEPER) context.packageName else "kr.galrirel.player"
        }

        // 설치 진행/결과 콜백 등록
        val callback = object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) {
                App.util.writeLogToFile(flag, "PackageInstaller onCreated $sessionId")
            }

            override fun onBadgingChanged(sessionId: Int) {
                App.util.writeLogToFile(flag, "PackageInstaller onBadgingChanged $sessionId")
            }

            override fun onActiveChanged(sessionId: Int, active: Boolean) {
                App.util.writeLogToFile(flag, "PackageInstaller onActiveChanged $sessionId $active")
            }

            override fun onProgressChanged(sessionId: Int, progress: Float) {
                App.util.writeLogToFile(flag, "PackageInstaller onProgressChanged $sessionId $progress")
            }

            // A failed install adds an E04_InstallError line to the log; no report is sent from
            // this callback.
            override fun onFinished(sessionId: Int, success: Boolean) {
                App.util.writeLogToFile(flag, "PackageInstaller onFinished $sessionId $success")
                if (!success) {
                    App.util.writeLogToFile(flag, "PackageInstaller $success : E04_InstallError")
                }
            }
        }

        // Registered before the session is created so that onCreated is logged. It is removed in
        // finally as soon as the commit has been sent, so the final outcome is taken from the
        // PendingIntent broadcast.
        installer.registerSessionCallback(callback)

        var session: PackageInstaller.Session? = null
        try {
            // 세션 생성
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                // Tells the installer which package this session is expected to install.
                setAppPackageName(targetPkg)
            }

            val sessionId = installer.createSession(params)
            session = installer.openSession(sessionId)

            // APK 쓰기
            session.openWrite("package", 0, -1).use { out: OutputStream ->
                file.inputStream().use { inp ->
                    val buf = ByteArray(16 * 1024)
                    // Copies the APK in 16 KiB chunks into a stream opened with length -1, meaning
                    // the size is not declared. fsync then flushes the written bytes to the
                    // session before the commit.
                    while (true) {
                        val n = inp.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                    }
                }
                session.fsync(out)
            }

            // 결과 PendingIntent
            val action = "kr.galrirel.keeper.ACTION_INSTALL_STATUS"
            // From API 31 a PendingIntent must declare its mutability. It is mutable here so the
            // installer can add its status extras to the broadcast.
            val flags = if (Build.VERSION.SDK_INT >= 31)
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            else
                PendingIntent.FLAG_UPDATE_CURRENT

            // Using sessionId as the request code gives each session its own PendingIntent, so
            // FLAG_UPDATE_CURRENT does not replace the intent of another pending install. The
            // explicit class sends the status to UpdateStatusReceiver.
            val pi = PendingIntent.getBroadcast(
                context,
                sessionId,
                Intent(action).setClass(context, UpdateStatusReceiver::class.java),
                flags
            )

            // 커밋
            session.commit(pi.intentSender)

            App.util.writeLogToFile(flag, "session.commit sent (sid=$sessionId, target=$targetPkg)")
        } catch (e: Exception) {
            // Errors are only logged; the caller gets neither a return value nor an exception.
            Log.e("installApp", e.message ?: "unknown")
            App.util.writeLogToFile(flag, "Install error: ${e.message}")
        } finally {
            // Closing the session and removing the callback each sit in their own try, so a
            // failure in one cannot skip the other.
            try {
                session?.close()
            } catch (_: Exception) {
            }

            try {
                pm.packageInstaller.unregisterSessionCallback(callback)
            } catch (_: Exception) {
            }
        }
    }
}
