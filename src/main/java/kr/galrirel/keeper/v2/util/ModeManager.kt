/*
 * Keeps the keeper's monitoring and screen-capture settings as JSON in keeper.json under
 * App.DATA_FOLDER, using Gson. writeMode replaces the whole file, updateScreenCaptureRunning reads
 * the file, changes one field and writes it back, and readMode and isOn read it. Nothing is
 * cached, so each call goes to the file.
 */
package kr.galrirel.keeper.v2.util

import com.google.gson.Gson
import com.orhanobut.logger.Logger

import java.io.File

import kr.galrirel.keeper.v2.App
import kr.galrirel.keeper.v2.data.ModeData

object ModeManager {
    /**
     * Lazy, so App.DATA_FOLDER is read on first use, not when the object loads.
     */
    private val gson by lazy { Gson() }
    private val dataFolder by lazy { App.DATA_FOLDER }
    private val modeFile by lazy { File(dataFolder, "keeper.json") }
    /**
     * A missing file, a parse failure or a null field all read as off.
     */
    fun isOn(): Boolean = readMode()?.monitoringMode.equals("on", ignoreCase = true)

    fun ensureFolder() { if (!dataFolder.exists()) dataFolder.mkdirs() }

    /**
     * Any read or parse error turns into null instead of an exception.
     */
    fun readMode(): ModeData? = try {
        if (!modeFile.exists()) null else gson.fromJson(modeFile.readText(), ModeData::class.java)
    } catch (_: Throwable) { null }

    fun writeMode(monitoringOn: Boolean, screenCaptureOn: Boolean, url: String, interval: Int) {
        ensureFolder()
        // A zero or negative interval becomes 30, so 0 gives 30 and 15 stays 15.
        val safeInterval = if (interval > 0) interval else 30

        val data = ModeData(
            monitoringMode = if (monitoringOn) "on" else "off",
            screenCaptureMode = if (screenCaptureOn) "on" else "off",
            screenCaptureUrl = url,
            screenCaptureInterval = safeInterval,
        )

        // A fresh ModeData is built, so screenCaptureRunning takes ModeData's default and a
        // running flag written earlier is not kept.
        modeFile.writeText(gson.toJson(data))

        Logger.d(
            "[Keeper] MonitoringMode=${if (monitoringOn) "ON" else "OFF"} | " +
                    "ScreenCaptureMode=${if (screenCaptureOn) "ON" else "OFF"} | " +
                    "URL=${url.ifBlank { "-" }} | " +
                    "INTERVAL=$safeInterval -> ${modeFile.absolutePath}"
        )
    }

    fun updateScreenCaptureRunning(running: Boolean) {
        try {
            ensureFolder()

            // With no file yet it starts from ModeData defaults. A read or parse failure is caught
            // below, and the write is skipped.
            val current = if (modeFile.exists()) {
                gson.fromJson(modeFile.readText(), ModeData::class.java)
            } else {
                ModeData()
            }

            val updated = current.copy(
                screenCaptureRunning = running
            )

            modeFile.writeText(gson.toJson(updated))
            Logger.d("[Keeper] ScreenCaptureRunning=$running")
        } catch (e: Exception) {
            Logger.d("[Keeper] updateScreenCaptureRunning error: ${e.message}")
        }
    }
}
