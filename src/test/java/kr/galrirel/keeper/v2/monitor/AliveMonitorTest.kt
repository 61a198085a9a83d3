package kr.galrirel.keeper.v2.monitor

import kr.galrirel.keeper.v2.App
import kr.galrirel.keeper.v2.app
import kr.galrirel.keeper.v2.awaitLog
import kr.galrirel.keeper.v2.installTarget
import kr.galrirel.keeper.v2.keeperLog
import kr.galrirel.keeper.v2.service.KeeperRebootService
import kr.galrirel.keeper.v2.util.ModeManager
import kr.galrirel.keeper.v2.writeFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The 60 s check loop is not waited for: each check is run at once, after the lanes' last change is moved 5 minutes back. */
@RunWith(RobolectricTestRunner::class)
class AliveMonitorTest {
    @Before
    fun setUp() {
        installTarget()
        // One chan lane, L1, whose baseline alive stamp is 100.
        writeFile(App.CONFIG_FOLDER, "layout_config.json", """{"layouts":[{"lane":"L1","type":"chan"}]}""")
        alive(100)
        // Monitoring on. With it off, actions are skipped (see monitoringOffBlocksActions).
        ModeManager.writeMode(true, false, "", 30)
        AliveMonitor.start()
    }

    @After
    fun tearDown() = AliveMonitor.reset()

    private fun alive(stamp: Long) = writeFile(App.DATA_FOLDER, "alive.json", """{"lanes":{"L1":$stamp}}""")

    private fun checkAfterFiveMinutes() {
        @Suppress("UNCHECKED_CAST")
        val changed = AliveMonitor::class.java.getDeclaredField("lastChangedAt").apply { isAccessible = true }
            .get(AliveMonitor) as MutableMap<String, Long>
        // Moves every lane's last change 300 000 ms (5 minutes) back, so the lane counts as
        // stalled without waiting.
        changed.replaceAll { _, t -> t - 300_000L }
        check()
    }

    private fun check() {
        // Reflection on a private method; renaming checkAlive breaks these tests.
        AliveMonitor::class.java.getDeclaredMethod("checkAlive").apply { isAccessible = true }.invoke(AliveMonitor)
    }

    @Test
    fun stalledLanesRestartTwiceThenColdReboot() {
        assertTrue(keeperLog().contains("monitor start | lanes=[L1] | baseline={L1=100}"))
        checkAfterFiveMinutes()
        assertTrue(keeperLog().contains("Restart #1 | stalled=[L1]"))
        // The first restart launches the target's launcher activity.
        assertEquals("kr.galrirel.player", shadowOf(app()).nextStartedActivity.component?.packageName)
        // The E04 text appears later than the restart line, so it is awaited rather than asserted.
        awaitLog("E04_AliveTimeout")

        checkAfterFiveMinutes()
        assertTrue(keeperLog().contains("Restart #2 | stalled=[L1]"))
        checkAfterFiveMinutes()
        assertTrue(keeperLog().contains("Cold Reboot | stalled=[L1]"))
        // The third stalled check escalates from restarts to KeeperRebootService.
        assertEquals(KeeperRebootService::class.java.name, shadowOf(app()).nextStartedService.component?.className)
    }

    @Test
    fun progressWithinFiveMinutesIsNormalAndRecoveryResetsStage() {
        alive(200)
        check()
        assertTrue(keeperLog().contains("alive check | normal"))

        checkAfterFiveMinutes()
        assertTrue(keeperLog().contains("Restart #1"))
        Thread.sleep(2)
        alive(300)
        check()
        assertTrue(keeperLog().contains("alive recovered | actionStage reset"))
        checkAfterFiveMinutes()
        // After recovery the next stall starts over at Restart #1, not #2.
        assertTrue(keeperLog().lines().last { it.contains("Restart #") }.contains("Restart #1"))
    }

    @Test
    fun monitoringOffBlocksActions() {
        ModeManager.writeMode(false, false, "", 30)
        checkAfterFiveMinutes()
        assertTrue(keeperLog().contains("action skipped | monitoringMode=OFF | stalled=[L1]"))
        assertNull(shadowOf(app()).peekNextStartedActivity())
    }

    @Test
    fun emptyLaneListSkipsStart() {
        AliveMonitor.reset()
        // "[]" parses as a layout with no lanes, so start logs a skip instead of running.
        writeFile(App.CONFIG_FOLDER, "layout_config.json", "[]")
        AliveMonitor.start()
        assertTrue(keeperLog().contains("start skipped | lane list is empty"))
    }
}
