/*
 * Formats epoch milliseconds as HH:mm:ss in the default time zone, or "-" when zero or negative.
 */
package kr.galrirel.keeper.v2.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Long.toTimeString(): String {
    if (this <= 0) return "-"
    val sdf = SimpleDateFormat("HH:mm:ss", Locale.KOREA)
    return sdf.format(Date(this))
}
