package kr.galrirel.keeper.v2.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import kr.galrirel.keeper.v2.App
import kr.galrirel.keeper.v2.monitor.AliveMonitor
import kr.galrirel.keeper.v2.monitor.HeartbeatWatchdog

/**
 * 부팅 시 기동되는 포그라운드 서비스: Alive 모니터와 레인별 하트비트 워치독을 돌린다.
 */
class KeeperService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Goes foreground first so the foreground requirement is met before the monitors start.
        startKeeperForeground(1)
        App.util.writeLogToFile("KeeperService", "onCreate")

        AliveMonitor.start()
        // Arms one watchdog per lane from the layout config. Lanes that are already armed keep
        // their timers.
        App.util.getLaneList().forEach { HeartbeatWatchdog.armLaneIfMissing(it) }
    }

    /**
     * STICKY: the system recreates a killed service, and the new onCreate restarts the monitors.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        App.util.writeLogToFile("KeeperService", "onDestroy")
        AliveMonitor.shutdown()
        // Both monitors are stopped before super.onDestroy; onCreate is their only start point in
        // this service.
        HeartbeatWatchdog.shutdown()
        super.onDestroy()
    }
}

/** Both keeper services run in the foreground under one low-importance notification channel. */
internal fun Service.startKeeperForeground(id: Int) {
    // Creating a channel with an existing id does not duplicate it, so both services call this on
    // every start.
    val channelId = "keeper"
    (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
        NotificationChannel(channelId, "Keeper", NotificationManager.IMPORTANCE_LOW)
    )
    val notification = Notification.Builder(this, channelId)
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setContentTitle(javaClass.simpleName)
        .build()
    // startForeground rejects id 0.
    startForeground(id, notification)
}
