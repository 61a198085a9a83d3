package kr.galrirel.keeper.v2.data.report

import com.google.gson.annotations.SerializedName

/**
 * JSON data structure of MQTT status report.
 */
data class MqStatusReportData(
    @SerializedName("site-ID")
    val siteID: String = "",
    @SerializedName("device-ID")
    val deviceID: String = "",
    @SerializedName("device-type")
    val deviceType: String? = null,
    val time: String = "",
    val timestamp: Long = 0,
    val type: String = "status",
    val screen: String = "",
    val play: Boolean = false,
    val download: Boolean = false,
    val ss: Boolean = false,
    val topmost: Boolean = false
)
