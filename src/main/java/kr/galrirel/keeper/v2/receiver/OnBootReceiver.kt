/*
 * Reacts to boot, locked-boot and package-replaced broadcasts by starting KeeperService as a
 * foreground service, unless it already appears among running services. Any other action is logged
 * by name.
 */
package kr.galrirel.keeper.v2.receiver

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.orhanobut.logger.Logger

import kr.galrirel.keeper.v2.App
import kr.galrirel.keeper.v2.service.KeeperService

class OnBootReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {

        App.util.writeLogToFile("BOOT", "Start")

        when (intent.action) {
            Intent.ACTION_LOCKED_BOOT_COMPLETED -> {
                App.util.writeLogToFile("BOOT", "LOCKED_BOOT_COMPLETED")
            }
            Intent.ACTION_BOOT_COMPLETED -> {
                App.util.writeLogToFile("BOOT", "BOOT_COMPLETED")
            }
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                App.util.writeLogToFile("BOOT", "MY_PACKAGE_REPLACED")
            }
            else -> {
                App.util.writeLogToFile("BOOT", intent.action ?: "Unknown")
            }
        }

        // This runs for every action, including unrecognized ones, so any delivered broadcast can
        // start the service.
        startKeeperServiceIfNeeded(context)
    }

    private fun startKeeperServiceIfNeeded(context: Context) {
        val isServiceRun = isServiceRunning(context, KeeperService::class.java)
        Logger.t("Kepper1234").i("isServiceRun = $isServiceRun")

        if (isServiceRun) return
        // 재시작 시각 기록
        App.pref.restartTime = System.currentTimeMillis()

        val serviceIntent = Intent(context, KeeperService::class.java)

        try {
            // A thrown exception is logged and swallowed, so the receiver finishes normally even
            // if the start is refused.
            context.startForegroundService(serviceIntent)
            Logger.t("Kepper1234").i("KeeperService start requested")
        } catch (e: Exception) {
            Logger.t("Kepper1234").e(e, "Failed to start KeeperService")
        }
    }

    // 서비스 구동 여부 체크
    private fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        return try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Only class names are compared. getRunningServices is deprecated and on newer Android
            // reports just the caller's own services, which still covers KeeperService.
            @Suppress("DEPRECATION")
            am.getRunningServices(Int.MAX_VALUE).any { svc ->
                serviceClass.name == svc.service.className
            }
        } catch (e: Exception) {
            Logger.t("Kepper1234").e(e, "isServiceRunning failed")
            // A failed lookup reports the service as not running, so the caller tries the start
            // anyway.
            false
        }
    }
}
