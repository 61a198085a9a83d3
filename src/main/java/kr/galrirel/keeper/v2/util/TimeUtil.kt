package kr.galrirel.keeper.v2.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeUtil {
    fun createTimestamp(): Long {
        // Whole seconds since the epoch, not milliseconds.
        return System.currentTimeMillis() / 1000
    }

    fun createTime(): String {
        // Uses the device's default time zone and locale.
        val sdf = SimpleDateFormat("yyyyMMdd HHmmss", Locale.getDefault())
        return sdf.format(Date())
    }

    fun createFileTime(): String {
        val sdf = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
        return sdf.format(Date())
    }
}
