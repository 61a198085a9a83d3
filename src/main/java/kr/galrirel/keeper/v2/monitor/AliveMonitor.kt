/*
 * A singleton watchdog polls a JSON file of per-lane timestamps on an IO coroutine and escalates
 * when any lane stops advancing. start() seeds two maps, baselineTimestamps and lastChangedAt,
 * then launches the loop. On each tick, checkAlive() compares the file against those maps and
 * picks an action from actionStage. After a restart, resetAfterAction re-seeds both maps, and the
 * stage returns to 0 only after every lane advances past actionStartedAt. reset() and shutdown()
 * both clear state; only shutdown() cancels the scope, which start() then recreates.
 */
package kr.galrirel.keeper.v2.monitor

import android.content.Intent
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kr.galrirel.keeper.v2.App
import kr.galrirel.keeper.v2.service.KeeperRebootService
import kr.galrirel.keeper.v2.util.ModeManager
import kr.galrirel.keeper.v2.util.MqReportUtil

/**
 * Alive 모니터링
 *
 * 60초마다 alive.json을 직접 읽어서 각 레인의 타임스탬프를 확인.
 * 5분간 값 변경 없으면 조치 실행:
 *   1차: 플레이어 앱 재시작
 *   2차: 플레이어 앱 재시작 (1차 후 타이머 리셋 → 5분 대기)
 *   3차: Cold Reboot
 */
object AliveMonitor {

    /**
     * The delay comes before each check, so the first check runs one interval after start().
     */
    private const val CHECK_INTERVAL_MS = 60_000L  // 60초 주기
    /**
     * Checks run once per interval, so a lane seeded on a tick reaches this threshold about five
     * ticks later.
     */
    private const val ACTION_TIMEOUT_MS = 300_000L // 5분

    /**
     * Empty file text makes fromJson return null, and the following .lanes access then throws; the
     * catch in readAliveTimestamps absorbs that.
     */
    private data class AliveData(
        val lanes: Map<String, Long>? = emptyMap()
    )

    private var monitorJob: Job? = null
    /**
     * This is a var so that start() can replace a scope that shutdown() has cancelled.
     */
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A lane absent from the file has no entry here until it first appears.
     */
    private val baselineTimestamps = ConcurrentHashMap<String, Long>()
    /**
     * Wall-clock time when each lane last advanced or was seeded; stall time is measured from
     * here.
     */
    private val lastChangedAt = ConcurrentHashMap<String, Long>()
    private var actionStage = 0  // 0=정상, 1=1차 완료, 2=2차 완료
    /**
     * Recovery requires every lane's lastChangedAt to be strictly greater than this value.
     */
    private var actionStartedAt = 0L

    fun start() {
        if (monitorJob?.isActive == true) return
        if (!scope.isActive) scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        val lanes = App.util.getLaneList()
        val currentTimestamps = readAliveTimestamps()

        if (lanes.isEmpty()) {
            App.util.writeLogToFile("AliveMonitor", "start skipped | lane list is empty")
            return
        }

        val now = System.currentTimeMillis()
        baselineTimestamps.clear()
        lastChangedAt.clear()

        // Lanes missing from the file still get a start time, so a lane that never appears times
        // out after ACTION_TIMEOUT_MS.
        lanes.forEach { lane ->
            val timestamp = currentTimestamps[lane]
            if (timestamp != null) {
                baselineTimestamps[lane] = timestamp
            }
            lastChangedAt[lane] = now
        }
        actionStage = 0

        App.util.writeLogToFile(
            "AliveMonitor",
            "monitor start | lanes=$lanes | baseline=$baselineTimestamps"
        )

        monitorJob = scope.launch {
            while (isActive) {
                delay(CHECK_INTERVAL_MS)
                checkAlive()
            }
        }
    }

    private fun checkAlive() {
        val lanes = App.util.getLaneList()
        if (lanes.isEmpty()) {
            App.util.writeLogToFile("AliveMonitor", "check skipped | lane list is empty")
            return
        }

        val currentTimestamps = readAliveTimestamps()
        val now = System.currentTimeMillis()
        val timeoutLanes = mutableListOf<String>()
        val unchangedLogs = mutableListOf<String>()

        // Lanes no longer listed are dropped so they can neither time out nor block recovery.
        baselineTimestamps.keys.retainAll(lanes.toSet())
        lastChangedAt.keys.retainAll(lanes.toSet())

        lanes.forEach { lane ->
            val previousTimestamp = baselineTimestamps[lane]
            val currentTimestamp = currentTimestamps[lane]
            // Progress needs a strictly larger value; for example, with baseline 1000, a reading
            // of 1000 is a stall and 1200 is progress. A lane's first reading counts as progress.
            val hasProgressed = currentTimestamp != null &&
                (previousTimestamp == null || currentTimestamp > previousTimestamp)

            if (currentTimestamp != null && hasProgressed) {
                baselineTimestamps[lane] = currentTimestamp
                lastChangedAt[lane] = now
            }

            // For a newly listed lane, putIfAbsent returns null, so the time falls back to now and
            // elapsed starts at 0. Example: last change at 10:00:00 and now 10:05:00 gives 300000
            // ms, which meets the timeout.
            val unchangedElapsed = now - (lastChangedAt[lane]
                ?: lastChangedAt.putIfAbsent(lane, now)
                ?: now)

            if (unchangedElapsed >= ACTION_TIMEOUT_MS) {
                timeoutLanes.add(lane)
            }
            if (!hasProgressed) {
                unchangedLogs.add("$lane(${unchangedElapsed / 1000}s)")
            }
        }

        if (unchangedLogs.isEmpty()) {
            App.util.writeLogToFile("AliveMonitor", "alive check | normal")
        } else {
            App.util.writeLogToFile(
                "AliveMonitor",
                "alive check | unchanged=$unchangedLogs"
            )
        }

        if (timeoutLanes.isEmpty()) {
            if (actionStage != 0) {
                // resetAfterAction set every lane to actionStartedAt, so each lane must advance on
                // a later tick before the stage clears. One lane still stuck keeps the stage.
                val allChanged = lanes.all { lane ->
                    (lastChangedAt[lane] ?: 0L) > actionStartedAt
                }
                if (allChanged) {
                    App.util.writeLogToFile(
                        "AliveMonitor",
                        "alive recovered | actionStage reset | lanes=$lanes"
                    )
                    actionStage = 0
                }
            }
            return
        }

        App.util.writeLogToFile(
            "AliveMonitor",
            "alive timeout | stalled=$timeoutLanes | stage=$actionStage"
        )

        // monitoringMode OFF면 조치 차단
        if (!ModeManager.isOn()) {
            App.util.writeLogToFile(
                "AliveMonitor",
                "action skipped | monitoringMode=OFF | stalled=$timeoutLanes"
            )
            // The stage and maps are left unchanged, so the pending action fires on the first tick
            // after monitoring is turned back on.
            return
        }

        // A single stalled lane is enough to trigger the action for the whole device.
        when (actionStage) {
            0 -> {
                MqReportUtil.sendEventReport("restart", "A", "E04_AliveTimeout")
                App.util.writeLogToFile("AliveMonitor", "Restart #1 | stalled=$timeoutLanes")
                App.util.restartPlayerApp()
                actionStage = 1
            }
            1 -> {
                MqReportUtil.sendEventReport("restart", "A", "E04_AliveTimeout")
                App.util.writeLogToFile("AliveMonitor", "Restart #2 | stalled=$timeoutLanes")
                App.util.restartPlayerApp()
                actionStage = 2
            }
            else -> {
                MqReportUtil.sendEventReport("reboot", "A", "E04_AliveTimeout")
                App.util.writeLogToFile("AliveMonitor", "Cold Reboot | stalled=$timeoutLanes")
                startRebootService()
                // Cancelling from inside its own coroutine stops the loop at the next delay.
                // actionStage stays at 2 until reset() or start() clears it.
                monitorJob?.cancel()
                monitorJob = null
                return
            }
        }

        actionStartedAt = now
        // The readings taken before the restart become the new baseline, so the restarted app must
        // write larger values to count as progress.
        resetAfterAction(lanes, currentTimestamps, now)
    }

    private fun resetAfterAction(
        lanes: List<String>,
        currentTimestamps: Map<String, Long>,
        now: Long
    ) {
        baselineTimestamps.clear()
        lastChangedAt.clear()

        lanes.forEach { lane ->
            val timestamp = currentTimestamps[lane]
            if (timestamp != null) {
                baselineTimestamps[lane] = timestamp
            }
            lastChangedAt[lane] = now
        }
    }

    private fun readAliveTimestamps(): Map<String, Long> {
        val aliveFile = File(App.DATA_FOLDER, "alive.json")
        // With an empty map, no lane progresses, so every lane's stall time keeps growing.
        if (!aliveFile.exists()) {
            App.util.writeLogToFile("AliveMonitor", "alive.json not found")
            return emptyMap()
        }

        return try {
            val json = aliveFile.readText().trim()
            Gson().fromJson(json, AliveData::class.java).lanes ?: emptyMap()
        } catch (e: Exception) {
            App.util.writeLogToFile("AliveMonitor", "alive.json parsing error: ${e.message}")
            emptyMap()
        }
    }

    private fun startRebootService() {
        try {
            val intent = Intent(App.context(), KeeperRebootService::class.java)
            ContextCompat.startForegroundService(App.context(), intent)
        } catch (e: Exception) {
            // checkAlive cancels the loop afterward either way, so a failed start is not retried.
            App.util.writeLogToFile("AliveMonitor", "Cold Reboot error: ${e.message}")
        }
    }

    /**
     * The scope is kept alive, so a later start() can relaunch the loop directly.
     */
    fun reset() {
        monitorJob?.cancel()
        monitorJob = null
        baselineTimestamps.clear()
        lastChangedAt.clear()
        actionStage = 0
        actionStartedAt = 0L
        App.util.writeLogToFile("AliveMonitor", "monitor reset")
    }

    fun shutdown() {
        monitorJob?.cancel()
        monitorJob = null
        baselineTimestamps.clear()
        lastChangedAt.clear()
        actionStage = 0
        actionStartedAt = 0L
        // A cancelled scope makes the next start() build a fresh one before launching.
        scope.cancel()
        App.util.writeLogToFile("AliveMonitor", "monitor shutdown")
    }
}
