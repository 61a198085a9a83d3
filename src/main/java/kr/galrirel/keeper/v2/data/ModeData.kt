package kr.galrirel.keeper.v2.data

// 현재 운영 모드를 보관하는 불변 데이터 클래스.
// 모드 기본값은 "off".
data class ModeData(
    val monitoringMode: String = "off",         // 관제 모드
    val screenCaptureMode: String = "off",      // 화면 캡쳐 모드
    val screenCaptureUrl: String = "",          // 화면 캡쳐 업로드 URL
    val screenCaptureInterval: Int = 30,        // 화면 캡쳐 주기
    val screenCaptureRunning: Boolean = false   // 화면 캡쳐 실행 중 여부
)
