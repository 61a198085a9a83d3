package kr.galrirel.keeper.v2.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

import kr.galrirel.keeper.v2.App

/**
 * 재부팅 요청을 받는 포그라운드 서비스: KeeperUtil.rebootDevice() 로 기기를 재부팅한다.
 */
class KeeperRebootService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Foreground id 2 keeps this notification apart from KeeperService's id 1. The log line is
        // written before the reboot call so the request is recorded.
        startKeeperForeground(2)
        App.util.writeLogToFile("RebootSvc", "reboot requested")
        App.util.rebootDevice()
        // NOT_STICKY: if the service is killed, it is not restarted, so the reboot is not issued
        // again.
        return START_NOT_STICKY
    }
}
