package kr.galrirel.keeper.v2.receiver

import android.content.Intent
import android.os.Looper
import kr.galrirel.keeper.v2.app
import kr.galrirel.keeper.v2.installTarget
import kr.galrirel.keeper.v2.keeperLog
import kr.galrirel.keeper.v2.watchdogTimers
import kr.galrirel.keeper.v2.monitor.HeartbeatWatchdog
import kr.galrirel.keeper.v2.runtime.KeeperState
import kr.galrirel.keeper.v2.service.KeeperRebootService
import kr.galrirel.keeper.v2.util.ModeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HeartbeatTest {
    private var lane = ""

    @Before
    fun setUp() {
        installTarget()
        // A fresh lane name per test keeps streaks from earlier tests out of this one.
        lane = "lane-" + System.nanoTime()
    }

    /** A heartbeat as the player sends it. */
    private fun beat(state: String, vararg extras: Pair<String, Any>) {
        val intent = Intent("kr.galrirel.player.HEARTBEAT").setPackage(app().packageName)
            .putExtra("lane", lane).putExtra("state", state)
        // Int, Long and Boolean go in as their own extra types; anything else is put as a String.
        extras.forEach { (k, v) ->
            when (v) {
                is Int -> intent.putExtra(k, v)
                is Long -> intent.putExtra(k, v)
                is Boolean -> intent.putExtra(k, v)
                else -> intent.putExtra(k, v.toString())
            }
        }
        app().sendBroadcast(intent)
        // Delivers the broadcast on the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * getValue throws if the lane has no state yet.
     */
    private fun streak() = KeeperState.snapshot().getValue(lane).unknownStreak

    @Test
    fun secondSuspiciousBeatRestartsPlayerAndFourthStartsRebootService() {
        ModeManager.writeMode(true, false, "", 30)
        beat("error")
        // One suspicious beat does nothing. The second restarts the player, and the fourth starts
        // the reboot service.
        assertNull(shadowOf(app()).peekNextStartedActivity())
        beat("error")
        assertEquals("kr.galrirel.player", shadowOf(app()).nextStartedActivity.component?.packageName)
        beat("error")
        assertNull(shadowOf(app()).peekNextStartedService())
        beat("error")
        assertEquals(KeeperRebootService::class.java.name, shadowOf(app()).nextStartedService.component?.className)
        // The streak counts all four beats; neither the restart nor the reboot request resets it.
        assertEquals(4, streak())
    }

    @Test
    fun gapAndGraceBeatsAreNotJudgedAndResetTheStreak() {
        ModeManager.writeMode(true, false, "", 30)
        // "ended" with items still queued counts as suspicious.
        beat("ended", "ex_queueCount" to 2)
        assertEquals(1, streak())
        // A beat inside a gap is not judged. It resets the streak to 0 and logs a recovery.
        beat("ended", "ex_queueCount" to 2, "ex_inGap" to true)
        assertEquals(0, streak())
        assertTrue(keeperLog().contains("lane=$lane recovered from suspicious state"))
        // A beat carrying a block key is also not judged.
        beat("ended", "ex_queueCount" to 2, "ex_blockKey" to "block-1")
        assertEquals(0, streak())
        // An error is judged even inside a gap.
        beat("error", "ex_inGap" to true)
        assertEquals(1, streak())
    }

    @Test
    fun idleIsSuspiciousOnlyWithFrozenPositionReadyAndQueued() {
        ModeManager.writeMode(true, false, "", 30)
        beat("idle", "ex_queueCount" to 1, "positionMs" to 1_000L)
        beat("idle", "ex_queueCount" to 1, "positionMs" to 5_000L)
        assertEquals(0, streak())
        // playWhenReady false keeps an idle beat unsuspicious.
        beat("idle", "ex_queueCount" to 1, "positionMs" to 5_200L, "ex_playWhenReady" to false)
        assertEquals(0, streak())
        beat("idle", "ex_queueCount" to 1, "positionMs" to 5_300L)
        // Idle, ready and queued with the position up only 100 ms counts as suspicious.
        assertEquals(1, streak())
    }

    @Test
    fun monitoringOffOnlyLogs() {
        ModeManager.writeMode(false, false, "", 30)
        // With monitoring on, four errors would reach the reboot step; here only the OFF line is
        // logged.
        repeat(4) { beat("error") }
        assertTrue(keeperLog().contains("[Keeper][$lane] Monitoring OFF(player)"))
        assertNull(shadowOf(app()).peekNextStartedActivity())
        assertNull(shadowOf(app()).peekNextStartedService())
    }

    @Test
    fun watchdogArmsOnBeatsAndHoldsGraceWhileBuffering() {
        beat("playing")
        assertTrue(keeperLog().contains("[HB] [$lane] heartbeat state=playing"))
        // Matches on the timer's toString, so renaming its fields breaks this. A playing beat arms
        // t5 with no buffering grace.
        assertTrue(watchdogTimers()[lane].toString().contains("bufferingGrace=null, t5=StandaloneCoroutine{Active}"))

        beat("buffering")
        val grace = watchdogTimers()[lane]
        // Buffering replaces t5 with a grace timer, and a second buffering beat keeps the same
        // one.
        assertTrue(grace.toString().contains("t5=null"))
        beat("buffering")
        assertSame(grace, watchdogTimers()[lane])

        // armLaneIfMissing leaves an already armed lane untouched.
        HeartbeatWatchdog.armLaneIfMissing(lane)
        assertSame(grace, watchdogTimers()[lane])

        HeartbeatWatchdog.resetForLayoutChange()
        // A layout change empties all timers; re-arming afterwards sets t5 again.
        assertTrue(watchdogTimers().isEmpty())
        assertTrue(keeperLog().contains("layout change reset completed"))
        HeartbeatWatchdog.armLaneIfMissing(lane)
        assertFalse(watchdogTimers()[lane].toString().contains("t5=null"))
    }
}
