package kr.galrirel.keeper.v2.data

import com.google.gson.annotations.SerializedName

// MQ로부터 수신한 명령 메시지를 담는 데이터 클래스.
// @SerializedName은 JSON 키(하이픈 포함 등)를 Kotlin 변수명(camelCase)에 매핑.
data class MqCommandReceiveData(
    @SerializedName("site-ID") val siteID: String = "",    // 수신 메시지의 사이트 ID
    @SerializedName("device-ID") val deviceID: String = "", // 수신 메시지의 디바이스 ID
    val time: String = "",          // 발송 시각 문자열
    val timestamp: Long = 0L,       // 타임스탬프
    val code: Int = 0,              // 응답 코드
    @SerializedName("message")
    val message: String? = null,    // 서버 원본 응답 메시지
    @SerializedName("local-message")
    val localMessage: String? = null, // 로컬 표시용 메시지
    val type: String = "command",   // 메시지 타입 ("command" 기본값)
    val command: String = "",       // 명령
    val uuid: String = "",          // 명령 추적 UUID
    val event: String = "",         // 이벤트명
    val by: String = "",            // 명령을 발행한 주체 식별자
    val filename: String? = null    // 파일 이름
)
