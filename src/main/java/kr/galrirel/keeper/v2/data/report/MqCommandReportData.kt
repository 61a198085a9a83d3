/*
 * Holds a command report for Gson; SerializedName maps the ID and type fields to hyphenated JSON
 * keys, and type defaults to command-report.
 */
package kr.galrirel.keeper.v2.data.report

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so an instance can be built with no arguments.
 */
data class MqCommandReportData(
    @SerializedName("site-ID")
    val siteID: String = "",
    @SerializedName("device-ID")
    val deviceID: String = "",
    @SerializedName("device-type")
    val deviceType: String? = null,
    val time: String = "",
    val timestamp: Long = 0L,
    val type: String = "command-report",
    val uuid: String = "",
    val success: Boolean = false,
    val event: String? = null,
    val by: String? = null,
    val desc: String? = null,
)
