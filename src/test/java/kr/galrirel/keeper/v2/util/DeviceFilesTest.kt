package kr.galrirel.keeper.v2.util

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kr.galrirel.keeper.v2.App
import kr.galrirel.keeper.v2.keeperLog
import kr.galrirel.keeper.v2.writeFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceFilesTest {
    /**
     * Same yyyy.MM.dd form as the daily log file names.
     */
    private val today = SimpleDateFormat("yyyy.MM.dd", Locale.KOREA).format(System.currentTimeMillis())

    @Test
    fun laneListReadsArrayAndObjectFormsOfChanLayouts() {
        writeFile(App.CONFIG_FOLDER, "layout_config.json",
            """[{"lane":"A","type":"chan"},{"lane":"B","type":"image"},{"lane":"","type":"chan"},{"lane":"C","type":"chan"},{"lane":"A","type":"chan"}]""")
        assertEquals(listOf("A", "C"), App.util.getLaneList())
        // The object form with a "layouts" array is also accepted.
        writeFile(App.CONFIG_FOLDER, "layout_config.json", """{"code":0,"layouts":[{"lane":"X","type":"chan"}]}""")
        assertEquals(listOf("X"), App.util.getLaneList())
        // An unparsable file gives an empty list and a log line, not an exception.
        writeFile(App.CONFIG_FOLDER, "layout_config.json", "{broken")
        assertEquals(emptyList<String>(), App.util.getLaneList())
        assertTrue(keeperLog().contains("[LaneList] layout_config.json parsing error"))
    }

    @Test
    fun configIsReadAndMissingConfigIsNull() {
        // Null when config.json does not exist.
        assertNull(App.util.readConfig())
        writeFile(App.CONFIG_FOLDER, "config.json", """{"deviceID":"D-1","apiKey":"K","package":"kr.galrirel.player","siteShortName":"S"}""")
        val config = App.util.readConfig()!!
        assertEquals("D-1", config.deviceID)
        // Backticks because package is a Kotlin keyword.
        assertEquals("kr.galrirel.player", config.`package`)
    }

    @Test
    fun versionFileMatchesOnlyAfterItIsWritten() {
        // With no version file, the call returns false and writes the current version "2.0.0", so
        // the next call matches.
        assertFalse(App.util.checkVersionByFile())
        assertEquals("2.0.0", File(App.DATA_FOLDER, "version.txt").readText())
        assertTrue(App.util.checkVersionByFile())
        // A different stored version fails once and is overwritten, so the next call matches
        // again.
        File(App.DATA_FOLDER, "version.txt").writeText("1.9.0\n")
        assertFalse(App.util.checkVersionByFile())
        assertTrue(App.util.checkVersionByFile())
    }

    @Test
    fun dailyLogsAreWrittenCompactly() {
        App.util.writeLogToFile("TAG", "hello")
        App.util.writeLogToFile("plain")
        App.util.writeApiLog("OK", "config", "{ \"a\" : 1 ,\n \"b\" : 2 }")
        val keeper = File(App.LOG_FOLDER, "log_keeper_$today.txt").readText()
        // Entries follow two spaces, and the tag is bracketed only when one is given.
        assertTrue(keeper.contains("  [TAG] hello\n") && keeper.contains("  plain\n"))
        val api = File(App.LOG_FOLDER, "log_api_$today.txt").readText()
        // The API log strips spaces and newlines from the JSON body.
        assertTrue(api, api.contains("[KEEPER][config]  OK  {\"a\":1,\"b\":2}\n"))
    }

    @Test
    fun rawMessageIsSavedToTheCacheFolder() {
        // Null while the cache folder does not exist.
        assertNull(MessageFileUtil.saveMessage("{}"))
        App.CACHE_FOLDER.mkdirs()
        val saved = MessageFileUtil.saveMessage("{\"command\":\"reboot\"}", "command")!!
        assertEquals(App.CACHE_FOLDER, saved.parentFile)
        // The file name ends with "_<suffix>.json".
        assertTrue(saved.name.endsWith("_command.json"))
        assertEquals("{\"command\":\"reboot\"}", saved.readText())
    }

    @Test
    fun serverConfigFallsBackPerField() {
        // A missing file falls back to App's defaults.
        assertEquals("localhost", ServerConfigUtil.readServerConfig().mqHost)
        writeFile(App.CONFIG_FOLDER, "server_config.json",
            """{"mqHost":" mq.local ","amqpPort":"5673","mqttPort":8883,"useSsl":true,"screenCaptureUrl":"ftp://x"}""")
        val config = ServerConfigUtil.readServerConfig()
        assertEquals("mq.local", config.mqHost)
        assertEquals(App.rabbitMqPort, config.amqpPort)
        assertEquals(8883, config.mqttPort)
        assertTrue(config.useSsl)
        assertEquals("", config.screenCaptureUrl)
        // An empty host and port 70000 (above 65535) both fall back to defaults.
        writeFile(App.CONFIG_FOLDER, "server_config.json", """{"mqHost":"","mqttPort":70000}""")
        assertEquals(App.rabbitMqttPort, ServerConfigUtil.readServerConfig().mqttPort)
        // An unparsable file gives every default.
        writeFile(App.CONFIG_FOLDER, "server_config.json", "not json")
        assertEquals("localhost", ServerConfigUtil.readServerConfig().mqHost)
    }

    @Test
    fun modeIsWrittenReadAndCaptureFlagKeepsTheRest() {
        // No mode file means off.
        assertFalse(ModeManager.isOn())
        ModeManager.writeMode(true, true, "http://upload.local", 0)
        assertTrue(ModeManager.isOn())
        // Setting the capture flag keeps mode, URL and interval.
        ModeManager.updateScreenCaptureRunning(true)
        val mode = ModeManager.readMode()!!
        assertEquals("on", mode.screenCaptureMode)
        assertEquals("http://upload.local", mode.screenCaptureUrl)
        // Interval 0 was stored as 30.
        assertEquals(30, mode.screenCaptureInterval)
        assertTrue(mode.screenCaptureRunning)
        ModeManager.writeMode(false, false, "", 10)
        assertFalse(ModeManager.isOn())
        // A new writeMode clears the running flag.
        assertFalse(ModeManager.readMode()!!.screenCaptureRunning)
    }
}
