package kr.galrirel.keeper.v2

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import java.io.File
import kr.galrirel.keeper.v2.monitor.HeartbeatWatchdog
import org.robolectric.Shadows.shadowOf

/** The app as the device created it. */
fun app(): App = RuntimeEnvironment.getApplication() as App

/** Installs a stand-in target app with a launcher activity, then starts the app's process anew so it sees it. */
fun installTarget(pkg: String = "kr.galrirel.player"): App {
    val pm = shadowOf(app().packageManager)
    pm.installPackage(PackageInfo().apply { packageName = pkg })
    val main = ComponentName(pkg, "$pkg.MainActivity")
    pm.addActivityIfNotPresent(main)
    pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    // Rerunning onCreate makes App read the target package again. It also rebuilds util, pref and
    // downloadManager and adds another log adapter.
    return app().also { it.onCreate() }
}

fun keeperLog(): String =
    App.LOG_FOLDER.listFiles { f -> f.name.startsWith("log_keeper_") }?.joinToString("") { it.readText() } ?: ""

fun writeFile(folder: File, name: String, text: String) {
    folder.mkdirs()
    File(folder, name).writeText(text)
}

/** Runs the main looper until [done] holds (work hops between IO threads and the main thread). */
fun awaitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // The timeout is checked before each idle, so a timeout fails with the whole keeper log.
        check(System.currentTimeMillis() < end) { "timed out; keeper log:\n" + keeperLog() }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

fun awaitLog(text: String) = awaitUntil { keeperLog().contains(text) }

/** The watchdog's armed lanes and their timers (private to it). */
@Suppress("UNCHECKED_CAST")
fun watchdogTimers(): Map<String, Any> =
    HeartbeatWatchdog::class.java.getDeclaredField("timers").apply { isAccessible = true }.get(HeartbeatWatchdog) as Map<String, Any>
