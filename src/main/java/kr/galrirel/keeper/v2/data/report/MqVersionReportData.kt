package kr.galrirel.keeper.v2.data.report

import com.google.gson.annotations.SerializedName

/**
 * JSON data structure of MQTT version report.
 */
data class MqVersionReportData(
    @SerializedName("site-ID")
    val siteID: String = "",
    @SerializedName("device-ID")
    val deviceID: String = "",
    @SerializedName("device-type")
    val deviceType: String? = null,
    val time: String = "",
    val timestamp: Long = 0,
    val type: String = "version",
    val app: String = "",
    val ver: String = ""
)
