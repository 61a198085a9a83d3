/*
 * Takes heartbeat broadcasts from the player, keyed by a non-empty lane, and records each one into
 * that lane's KeeperState entry. It then decides whether the beat looks stuck. A suspicious beat
 * raises the lane's unknownStreak and a clear beat resets it to 0. While ModeManager reports
 * tracking on, a streak of 2 restarts the player app and a streak of 4 or more starts
 * KeeperRebootService. Every accepted beat, suspicious or not, is then passed to HeartbeatWatchdog
 * after the state update.
 */
package kr.galrirel.keeper.v2.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import kr.galrirel.keeper.v2.App
import kr.galrirel.keeper.v2.monitor.HeartbeatWatchdog
import kr.galrirel.keeper.v2.monitor.MonitorContext
import kr.galrirel.keeper.v2.runtime.KeeperState
import kr.galrirel.keeper.v2.service.KeeperRebootService
import kr.galrirel.keeper.v2.util.ModeManager

/**
 * 플레이어 → 키퍼로 오는 하트비트 수신 및 상태 판단.
 *
 * 동작 요약:
 * 1) 그레이스 기간 중: 비판정(streak reset)
 * 2) GAP 중: 판정 보류(streak reset)
 * 3) 명백한 오류: state=error → 즉시 판단
 * 4) 보조 휴리스틱: ended+queue>0, idle+동일위치+재생준비+queue>0 → 판단
 */
class HeartbeatReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {

        val action = intent.action ?: return
        if (action != "kr.galrirel.player.HEARTBEAT") return

        // 레인 식별 (없으면 무시)
        val lane = intent.getStringExtra("lane")?.trim().orEmpty()
        if (lane.isEmpty()) return

        // A missing ts falls back to the receive time, so a sender that omits it still refreshes
        // lastSeenAt.
        val ts = intent.getLongExtra("ts", System.currentTimeMillis())
        val state = intent.getStringExtra("state") ?: "unknown"
        val mediaId = intent.getStringExtra("mediaId") ?: ""
        val pos = intent.getLongExtra("positionMs", -1L)
        val dur = intent.getLongExtra("durationMs", -1L)

        // 확장 신호(ex_*) 읽기
        val queueCount  = intent.getIntExtra("ex_queueCount", -1)
        val blockKey    = intent.getStringExtra("ex_blockKey")
        val inGap       = intent.getBooleanExtra("ex_inGap", false)
        // playWhenReady defaults to true, so an absent extra does not block the idle heuristic.
        val playWhenReq = intent.getBooleanExtra("ex_playWhenReady", true)

        // Error is matched case-insensitively, while the ended and idle branches below compare
        // case-sensitively.
        val isError = state.equals("error", ignoreCase = true)

        //Keeper 상태 업데이트
        KeeperState.update(lane) { st ->

            // 갱신 전 값 보관
            val prevStreak = st.unknownStreak
            // This is captured before lastPos is overwritten, because the idle check compares
            // against the previous beat's position.
            val lastPosPrev = st.lastPos

            st.lastSeenAt = ts
            st.lastBeatTs = ts
            st.lastState = state
            st.lastPos = pos
            st.lastDur = dur
            st.lastMediaId = mediaId
            st.lastInGap = inGap
            st.lastPlayWhenReady = playWhenReq
            st.lastQueueCount = queueCount
            st.markBlock(blockKey, ts)

            val inGrace = st.isInGrace(ts)

            // 판정 로직(단순화): 그레이스/GAP 이면 비판정, 나머지는 기존 휴리스틱 유지
            val suspicious =
                when {
                    // Error is checked first, so it counts even during a gap or a grace period.
                    isError -> true
                    inGap -> false
                    inGrace -> false
                    else -> {
                        when (state) {
                            "ended" -> queueCount > 0
                            "idle" -> {
                                // Example: previous 5000 ms and now 5400 ms gives 400 < 1000, so
                                // the position counts as frozen. A backward jump gives a negative
                                // difference and also counts. A -1 position on either beat never
                                // counts.
                                val posFrozen = (lastPosPrev >= 0 && pos >= 0 && (pos - lastPosPrev) < 1000)
                                playWhenReq && queueCount > 0 && posFrozen
                            }
                            else -> false
                        }
                    }
                }

            if (suspicious) {
                st.unknownStreak += 1

                App.util.writeLogToFile(
                    "[Keeper][HB] lane=${lane} suspicious state=${state} pos=${pos}/${dur} q=${queueCount} media=${mediaId} block=${blockKey} inGap=${inGap} pwr=${playWhenReq} grace=${inGrace}"
                )

                val trackingOn = ModeManager.isOn()
                if (!trackingOn) {
                    //참석자가 아니고, 관리자인경우
                    if(!MonitorContext.isViewer){
                        App.util.writeLogToFile("[Keeper][${lane}] Monitoring OFF(player) → report Monitor (state=${state})")
                    }else{
                        App.util.writeLogToFile("[Keeper][${lane}] Monitoring OFF(non-player) → skip report")
                    }

                    // 모니터링 OFF 동안의 의심 비트는 누적하지 않음 (ON 전환 후 재시작 단계를 건너뛰지 않도록)
                    st.unknownStreak = 0
                    // This leaves only the update lambda; the watchdog call after it still runs.
                    return@update
                }

                // 연속 의심 횟수에 따라 플레이어 재시작 / 리부트 서비스 기동
                if (st.unknownStreak == 2) {
                    App.util.writeLogToFile("[Keeper][${lane}] 2 consecutive suspicious heartbeats → restart player app")
                    App.util.restartPlayerApp()
                } else if (st.unknownStreak >= 4) {
                    App.util.writeLogToFile("[Keeper][${lane}] 4 consecutive suspicious heartbeats → system exit")
                    val serviceIntent = Intent(ctx, KeeperRebootService::class.java)
                    ContextCompat.startForegroundService(ctx, serviceIntent)
                }
            } else {
                if (prevStreak > 0) App.util.writeLogToFile("[Keeper][HB] lane=${lane} recovered from suspicious state")
                st.unknownStreak = 0
            }
        }
        // 워치독에 하트비트 전달
        HeartbeatWatchdog.onHeartbeat(lane,state)

    }
}
