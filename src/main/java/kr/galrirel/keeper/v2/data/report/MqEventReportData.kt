package kr.galrirel.keeper.v2.data.report

import com.google.gson.annotations.SerializedName

/**
 * 이벤트 보고 데이터
 */
data class MqEventReportData(
    @SerializedName("site-ID")
    val siteID: String = "",
    @SerializedName("device-ID")
    val deviceID: String = "",
    @SerializedName("device-type")
    val deviceType: String? = null,
    val time: String = "",
    val timestamp: Long = 0L,
    val type: String = "event-report",
    val event: String = "",
    val trigger: String = "",
    val desc: String? = null
)
