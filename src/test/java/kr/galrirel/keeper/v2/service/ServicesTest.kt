package kr.galrirel.keeper.v2.service

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import kr.galrirel.keeper.v2.App
import kr.galrirel.keeper.v2.app
import kr.galrirel.keeper.v2.keeperLog
import kr.galrirel.keeper.v2.watchdogTimers
import kr.galrirel.keeper.v2.writeFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServicesTest {

    @Test
    fun bootCompletedLogsAndAsksForKeeperService() {
        app().sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().packageName))
        shadowOf(android.os.Looper.getMainLooper()).idle()

        val log = keeperLog()
        // The whole log is the failure message.
        assertTrue(log, log.contains("[BOOT] Start") && log.contains("[BOOT] BOOT_COMPLETED"))
        // The boot receiver stores a restart time when it asks for the service.
        assertTrue(App.pref.restartTime > 0)
        val started = shadowOf(app()).nextStartedService
        assertEquals(KeeperService::class.java.name, started.component?.className)
    }

    @Test
    fun keeperServiceRunsMonitorsInForegroundAndStopsThem() {
        // Only L1 is chan, so only L1 is monitored and armed; the image lane L2 is ignored.
        writeFile(App.CONFIG_FOLDER, "layout_config.json", """[{"lane":"L1","type":"chan"},{"lane":"L2","type":"image"}]""")
        val controller = Robolectric.buildService(KeeperService::class.java).create()
        // create alone is enough, since onCreate goes foreground.
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
        assertTrue(keeperLog().contains("[AliveMonitor] monitor start | lanes=[L1]"))
        assertEquals(setOf("L1"), watchdogTimers().keys)

        // Destroying the service stops both monitors.
        controller.destroy()
        assertTrue(keeperLog().contains("[AliveMonitor] monitor shutdown"))
        assertTrue(watchdogTimers().isEmpty())
    }

    @Test
    fun bootDoesNotAskAgainWhileKeeperServiceRuns() {
        val am = app().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Reports KeeperService as already running to the receiver.
        shadowOf(am).setServices(listOf(ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(app(), KeeperService::class.java)
        }))
        app().sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app().packageName))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(keeperLog().contains("[BOOT] MY_PACKAGE_REPLACED"))
        assertNull(shadowOf(app()).peekNextStartedService())
        // restartTime stays 0 when the receiver does not ask for the service.
        assertEquals(0L, App.pref.restartTime)
    }

    @Test
    fun rebootServiceRebootsInForeground() {
        val controller = Robolectric.buildService(KeeperRebootService::class.java).create().startCommand(0, 1)
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
        val pm = app().getSystemService(Context.POWER_SERVICE) as PowerManager
        // Robolectric counts reboot calls instead of rebooting.
        assertEquals(1, shadowOf(pm).timesRebooted)
        assertTrue(App.pref.rebootTime > 0)
    }
}
