package kr.galrirel.keeper.v2

import android.app.Service
import android.content.Intent
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (not part of the test run): the host's part of a device boot, with Robolectric as the device.
 * Copies the device files (-Dkeeper.device, default stubs/device) into the app's folders, installs a
 * stand-in player, sends BOOT_COMPLETED, starts the service that boot asked for, lets it run
 * -Dkeeper.seconds (default 20) and prints the keeper log.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceStart {
    @Test
    fun boot() {
        val device = File(System.getProperty("keeper.device") ?: "stubs/device")
        // A non-numeric -Dkeeper.seconds fails here with NumberFormatException.
        val seconds = (System.getProperty("keeper.seconds") ?: "20").toLong()
        File(device, "config").copyRecursively(App.CONFIG_FOLDER, overwrite = true)
        File(device, "data").copyRecursively(App.DATA_FOLDER, overwrite = true)
        // Installed before the boot broadcast because installTarget reruns App.onCreate, which
        // must see the player as the target.
        installTarget()

        app().sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().packageName))
        // Receivers run on the main looper; idling delivers BOOT_COMPLETED.
        shadowOf(Looper.getMainLooper()).idle()
        val asked = checkNotNull(shadowOf(app()).nextStartedService) { "boot asked for no service" }
        @Suppress("UNCHECKED_CAST")
        val service = Class.forName(asked.component!!.className) as Class<Service>
        Robolectric.buildService(service, asked).create().startCommand(0, 1)

        val end = System.currentTimeMillis() + seconds * 1000
        // Alternates idling and sleeping so IO threads can run and their main-thread posts are
        // delivered.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        println("==== keeper log (${App.LOG_FOLDER}) ====")
        println(keeperLog())
    }
}
