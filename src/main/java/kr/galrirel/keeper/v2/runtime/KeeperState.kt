/*
 * Keeps one mutable status record per lane name in a process-wide map. Callers change a lane only
 * through update, which creates a default Lane on first use. snapshot returns a copy of the map.
 * Each Lane remembers when its block key last changed, so isInGrace can report whether that change
 * is recent.
 */
package kr.galrirel.keeper.v2.runtime

import java.util.concurrent.ConcurrentHashMap

object KeeperState {

    data class Lane(
        var lastSeenAt: Long = 0L,
        var lastBeatTs: Long = 0L,
        var lastState: String = "unknown",
        // extended status
        var lastPos: Long = -1L,
        var lastDur: Long = -1L,
        var lastMediaId: String? = null,
        var lastScreen: String? = null,
        var screenEnteredAt: Long = 0L,
    var unknownStreak: Int = 0,
    // block 변화 감지
    var lastBlockKey: String? = null,
    var lastBlockChangedAt: Long = 0L,
    // 마지막 관측한 gap 플래그
    var lastInGap: Boolean = false,
    // playWhenReady 관측값
    var lastPlayWhenReady: Boolean = true,
    // 큐 개수: 기본 -1=미보고
    var lastQueueCount: Int = -1,
    // 마지막 액션 시각
    var lastActionAt: Long = 0L
    ) {
        /**
         * Null keys and repeats of the current key are ignored, so lastBlockChangedAt moves only
         * on a real change.
         */
        fun markBlock(newKey: String?, now: Long) {
            if (newKey != null && newKey != lastBlockKey) {
                lastBlockKey = newKey
                lastBlockChangedAt = now
            }
        }

        // 마지막 block 변경 후 windowMs 이내인지
        fun isInGrace(now: Long, windowMs: Long = 10_000L): Boolean {
            // Zero means no change was ever seen, so a lane never starts out in grace. Example: a
            // change at 5000 and now at 15000 gives 10000 <= 10000, which is still in grace.
            return lastBlockChangedAt > 0L && (now - lastBlockChangedAt) <= windowMs
        }
    }

    private val lanes = ConcurrentHashMap<String, Lane>()

    fun update(lane: String, block: (Lane) -> Unit) {
        // compute runs the block atomically for this key, so concurrent updates to the same lane
        // do not interleave.
        lanes.compute(lane) { _, cur ->
            val s = cur ?: Lane()
            block(s)
            s
        }
    }

    fun snapshot(): Map<String, Lane> = lanes.toMap()
}
