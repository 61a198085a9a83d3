/*
 * Tracks per-lane heartbeats and escalates through timed recovery actions when they stop arriving.
 * Each normal heartbeat records a timestamp and replaces the lane's jobs with three delayed jobs
 * at 5, 10 and 15 minutes, which restart the player app, reboot the device, or start a reboot
 * service when ModeManager reports on at firing time. A "buffering" heartbeat instead arms one
 * 180-second grace job, which then starts the normal timers. Lane state lives in concurrent maps
 * shared by coroutines on one IO scope; after shutdown that scope is cancelled and launches
 * nothing.
 */
package kr.galrirel.keeper.v2.monitor

import android.content.Intent
import androidx.core.content.ContextCompat
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kr.galrirel.keeper.v2.App
import kr.galrirel.keeper.v2.service.KeeperRebootService
import kr.galrirel.keeper.v2.util.ModeManager
import kr.galrirel.keeper.v2.util.MqReportUtil

object HeartbeatWatchdog {
    /**
     * SupervisorJob keeps one failing lane job from cancelling the other lanes' jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Last heartbeat time per lane in epoch milliseconds; reportGap reads it.
     */
    private val lastTs  = ConcurrentHashMap<String, Long>()
    private val timers  = ConcurrentHashMap<String, Timers>()

    /**
     * Holds either the grace job alone or the three escalation jobs, never both.
     */
    private data class Timers(
        val bufferingGrace: Job?,
        val t5: Job?,
        val t10: Job?,
        val t15: Job?
    )

    fun onHeartbeat(lane: String, state: String) {
        val now = System.currentTimeMillis()

        App.util.writeLogToFile("HB", "[$lane] heartbeat state=$state @ $now")

        // Only the first buffering heartbeat resets the clock and arms the grace; later buffering
        // heartbeats return early, so the grace keeps counting from the first one.
        if (state == "buffering") {
            if (bufferingActive[lane] != true) {
                bufferingActive[lane] = true
                lastTs[lane] = now
                cancelTimers(lane)
                timers[lane] = scheduleBufferingGrace(lane)
            }
            return
        }

        // Any other state ends buffering and restarts all three countdowns from now, so heartbeats
        // every minute keep pushing the 5-minute restart out.
        bufferingActive.remove(lane)
        lastTs[lane] = now
        cancelTimers(lane)
        timers[lane] = scheduleTimers(lane)
    }

    /**
     * Stays true after the grace expires, so further buffering heartbeats still do not re-arm
     * anything until a normal heartbeat removes it.
     */
    private val bufferingActive = ConcurrentHashMap<String, Boolean>()

    private fun scheduleBufferingGrace(lane: String): Timers {
        val jBG = scope.launch {
            // With no normal heartbeat in 3 minutes, the escalation timers start from grace
            // expiry, so the first restart comes 8 minutes after buffering began.
            delay(180_000)
            App.util.writeLogToFile("HB", "[$lane] buffering grace expired -> watchdog start")
            lastTs[lane] = System.currentTimeMillis()
            timers[lane] = scheduleTimers(lane)
        }
        return Timers(jBG, null, null, null)
    }

    /**
     * An existing timestamp is kept, but the countdown still starts from now.
     */
    fun armLaneIfMissing(lane: String) {
        if (!timers.containsKey(lane)) {
            lastTs.putIfAbsent(lane, System.currentTimeMillis())
            timers[lane] = scheduleTimers(lane)
        }
    }

    fun shutdown() {
        timers.values.forEach {
            it.bufferingGrace?.cancel()
            it.t5?.cancel(); it.t10?.cancel(); it.t15?.cancel()
        }
        timers.clear(); lastTs.clear(); bufferingActive.clear()
        // A cancelled scope cannot launch again, so later heartbeats schedule jobs that never run.
        scope.cancel()
    }

    /** On layout change: cancels all lane timers and clears timestamps and buffering state; the scope stays active. */
    fun resetForLayoutChange() {
        timers.values.forEach {
            it.bufferingGrace?.cancel()
            it.t5?.cancel(); it.t10?.cancel(); it.t15?.cancel()
        }
        timers.clear()
        lastTs.clear()
        bufferingActive.clear()
        App.util.writeLogToFile("HeartbeatWatchdog", "layout change reset completed")
    }

    private fun cancelTimers(lane: String) {
        // Removing before cancelling leaves the lane unarmed, which armLaneIfMissing checks.
        timers.remove(lane)?.let {
            it.bufferingGrace?.cancel()
            it.t5?.cancel()
            it.t10?.cancel()
            it.t15?.cancel()
        }
    }

    // ----- MQ gating helpers -----
    private fun shouldReportWhenOff() = !MonitorContext.isViewer

    private fun reportGap(lane: String, tag: String) {
        if (!shouldReportWhenOff()) {
            App.util.writeLogToFile("Tick", "[$lane] skip HeartbeatGap ($tag)")
            return
        }
        val now = System.currentTimeMillis()
        val gap = now - (lastTs[lane] ?: 0L)
    }

    private fun reportMonitorOff(lane: String, extra: String) {
        if (!shouldReportWhenOff()) {
            App.util.writeLogToFile("Tick", "[$lane] skip Monitor")
            return
        }
    }

    // ----- timers -----
    private fun scheduleTimers(lane: String): Timers {
        // ModeManager is checked when each job fires, not when it is scheduled; the three jobs
        // fire independently, in order.
        val j5 = scope.launch {
            delay(5 * 60_000)
            if (ModeManager.isOn()) {
                reportGap(lane, "5m")
                App.util.writeLogToFile("Tick", "[$lane] 5min gap -> Restart")
                MqReportUtil.sendEventReport("restart", "A", "gap>=5m")

                App.util.restartPlayerApp()
            } else {
                App.util.writeLogToFile("Tick", "[$lane] Monitoring OFF (5m)")
                reportMonitorOff(lane, "monitoring_mode=off")
            }
        }

        val j10 = scope.launch {
            delay(10 * 60_000)
            if (ModeManager.isOn()) {
                reportGap(lane, "10m")
                App.util.writeLogToFile("Tick", "[$lane] 10min gap -> Reboot")
                MqReportUtil.sendEventReport("reboot", "A", "gap>=10m")

                App.util.rebootDevice()
            }
        }

        val j15 = scope.launch {
            delay(15 * 60_000)
            if (ModeManager.isOn()) {
                reportGap(lane, "15m")
                App.util.writeLogToFile("Tick", "[$lane] 15min gap -> RebootSvc")
                MqReportUtil.sendEventReport("reboot", "A", "gap>=15m")

                val i = Intent(App.context(), KeeperRebootService::class.java)
                // A service started this way must call startForeground promptly or Android stops
                // it.
                ContextCompat.startForegroundService(App.context(), i)
            }
        }

        return Timers(null, j5, j10, j15)
    }
}
