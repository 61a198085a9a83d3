package kr.galrirel.keeper.v2.data.report

import com.google.gson.annotations.SerializedName

/**
 * 라이프 사이클 보고 데이터
 */
data class MqLifeCycleReportData(
    @SerializedName("site-ID")
    val siteID: String = "",
    @SerializedName("device-ID")
    val deviceID: String = "",
    @SerializedName("device-type")
    val deviceType: String? = null,
    val time: String = "",
    val timestamp: Long = 0L,
    val type: String = "life-cycle",
    val app: String = "",
    val event: String = "",
    val trigger: String = ""
)
