/*
 * Handles PackageInstaller session status callbacks and logs the raw extras of each one. When the
 * installer needs user action, it launches the system confirmation screen. Once an install
 * succeeds, it starts KeeperRebootService. Every other status is logged as a failure.
 */
package kr.galrirel.keeper.v2.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

import androidx.core.content.ContextCompat

import kr.galrirel.keeper.v2.App
import kr.galrirel.keeper.v2.service.KeeperRebootService

class UpdateStatusReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        Log.e("UpdateStatusReceiver", "CLASS=${this::class.java.name} action=${intent.action}")
        App.util.writeLogToFile("update", "RECEIVER=${this::class.java.name}")

        val action = intent.action
        // Int.MIN_VALUE marks a missing status, which matches no known code and lands in the
        // failure branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Int.MIN_VALUE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        @Suppress("DEPRECATION")
        val confirmationIntent = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        // Logging the key set shows which extras actually arrived, even when the status is
        // missing.
        val keys = intent.extras?.keySet()

        App.util.writeLogToFile("update", "action=$action sid=$sessionId status=$status msg=$message keys=$keys")
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                confirmationIntent?.apply {
                    // NEW_TASK is required because a receiver's Context is not an Activity;
                    // without it, startActivity throws.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ctx.startActivity(this)
                    App.util.writeLogToFile("update", "Launched user confirmation activity")
                } ?: App.util.writeLogToFile("update", "PENDING_USER_ACTION but no Intent provided")
            }
            PackageInstaller.STATUS_SUCCESS -> {
                App.util.writeLogToFile("update", "Installation SUCCESS (sid=$sessionId)")
                Log.i("UpdateStatusReceiver", "Installation SUCCESS")
                // 설치 성공 시 리부팅 서비스로 위임
                try {
                    App.util.writeLogToFile("update", "install success -> RebootSvc")
                    // The intent is built and started with the application context rather than
                    // ctx.
                    val i = Intent(App.context(), KeeperRebootService::class.java)
                    ContextCompat.startForegroundService(App.context(), i)
                    App.util.writeLogToFile("update", "install success -> RebootSvc sent")
                } catch (e: Exception) { App.util.writeLogToFile("update", "install success -> RebootSvc failed: ${e.message}")
                    Log.e("UpdateStatusReceiver", "install success -> RebootSvc failed", e)
                }
            }
            else -> {
                // This branch also covers statuses such as aborted or conflict, and sid is -1 when
                // the extra was absent.
                App.util.writeLogToFile("update", "Installation FAILED (sid=$sessionId, code=$status, msg=$message)")
                Log.e("UpdateStatusReceiver", "Install FAILED code=$status msg=$message")
            }
        }
    }
}
