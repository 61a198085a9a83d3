package kr.galrirel.keeper.v2.util

import android.app.DownloadManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.File
import java.security.MessageDigest
import kr.galrirel.keeper.v2.App
import kr.galrirel.keeper.v2.api.response.UpdateCheckResponse
import kr.galrirel.keeper.v2.app
import kr.galrirel.keeper.v2.awaitLog
import kr.galrirel.keeper.v2.awaitUntil
import kr.galrirel.keeper.v2.data.CommandReportContext
import kr.galrirel.keeper.v2.installTarget
import kr.galrirel.keeper.v2.keeperLog
import kr.galrirel.keeper.v2.receiver.UpdateStatusReceiver
import kr.galrirel.keeper.v2.service.KeeperRebootService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val apkBytes = "apk".toByteArray()
    /**
     * Hex SHA-256 of the bytes completeDownload writes; the update checks the downloaded file
     * against it.
     */
    private val apkHash = MessageDigest.getInstance("SHA-256").digest(apkBytes).joinToString("") { "%02x".format(it) }
    private val cmd = CommandReportContext("uuid-1", "update", "admin")

    @Before
    fun setUp() {
        // Both values are static and outlive a test, so they are cleared before each one.
        App.fileDownloadIdMap.clear()
        App.isUpdateProcessing = false
    }

    private fun url(name: String) = UpdateCheckResponse(url = "http://updates.example/$name", hash = apkHash)

    /** The host's part of a download: the file arrives, DownloadManager marks it, and says so. */
    private fun completeDownload(name: String, status: Int = DownloadManager.STATUS_SUCCESSFUL, bytes: ByteArray = apkBytes) {
        // The download is enqueued off the test thread, so this waits for its id.
        awaitUntil { App.fileDownloadIdMap.isNotEmpty() }
        // Only one download is expected in flight, so the first key is that download.
        val id = App.fileDownloadIdMap.keys.first()
        App.APK_FOLDER.mkdirs()
        File(App.APK_FOLDER, name).writeBytes(bytes)
        val dm = app().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Sets the status the completion receiver reads for this id.
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(status)
        app().sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .setPackage(app().packageName).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
    }

    private fun finishInstall(): PackageInstaller.SessionInfo {
        // Waits for the commit to be logged, since it happens off the test thread.
        awaitLog("session.commit sent")
        val installer = app().packageManager.packageInstaller
        // The newest session is the one just committed.
        val session = installer.allSessions.last()
        // The host's part: the installer fills the status into the keeper's PendingIntent.
        val pending = PendingIntent.getBroadcast(app(), session.sessionId,
            Intent("kr.galrirel.keeper.ACTION_INSTALL_STATUS").setClass(app(), UpdateStatusReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
        // A successful install leads to the reboot service.
        pending.send(app(), 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        awaitUntil { shadowOf(app()).peekNextStartedService() != null }
        assertEquals(KeeperRebootService::class.java.name, shadowOf(app()).nextStartedService.component?.className)
        return session
    }

    @Test
    fun playerUpdateDownloadsChecksInstallsAndReboots() {
        installTarget()
        App.util.update(false, url("GalriRel_player_1.2.apk"), "Update", cmd)
        // The flag is set as soon as the update starts, before the download ends.
        assertTrue(App.isUpdateProcessing)
        completeDownload("GalriRel_player_1.2.apk")
        assertEquals("kr.galrirel.player", finishInstall().appPackageName)
        assertTrue(keeperLog().contains("hash check success : GalriRel_player_1.2.apk"))
    }

    @Test
    fun keeperSelfUpdateInstallsOwnPackage() {
        // A keeper update installs the keeper's own package.
        App.util.updateKeeperApp(UpdateCheckResponse(url = "http://updates.example/GalriRel_keeper.2.1.apk"))
        completeDownload("GalriRel_keeper.2.1.apk")
        assertEquals(app().packageName, finishInstall().appPackageName)
    }

    @Test
    fun rejectedRequestsReportE05AndE07() {
        // While an update runs, a new request fails with E05 and is reported with its uuid.
        App.isUpdateProcessing = true
        App.util.update(false, url("GalriRel_player_1.2.apk"), "Update", cmd)
        awaitLog("E05_UpdateAlreadyRunning")
        assertTrue(keeperLog().contains("\"uuid\":\"uuid-1\""))

        // An empty URL fails with E07, and nothing is started or enqueued.
        App.util.updateKeeperApp(UpdateCheckResponse(url = ""), cmd)
        awaitLog("E07_FileUrlNotFound")
        assertFalse(App.isUpdateProcessing)
        assertTrue(App.fileDownloadIdMap.isEmpty())
    }

    @Test
    fun downloadOfOtherTargetsApkIsSkipped() {
        installTarget("kr.galrirel.viewer")
        // A player APK while the viewer is the target is skipped with no download.
        App.util.update(false, url("GalriRel_player_1.2.apk"), "Update")
        awaitLog("download skipped | target=kr.galrirel.viewer")
        assertTrue(App.fileDownloadIdMap.isEmpty())
    }

    @Test
    fun hashMismatchReportsE02() {
        installTarget()
        App.util.update(false, url("GalriRel_player_1.2.apk"), "Update", cmd)
        // Bytes that do not match the hash give E02, clear the flag and open no install session.
        completeDownload("GalriRel_player_1.2.apk", bytes = "tampered".toByteArray())
        awaitLog("E02_HashCheckErr")
        assertFalse(App.isUpdateProcessing)
        assertTrue(app().packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test
    fun apkNotMatchingTheFlagReportsE08() {
        // A keeper update given a player APK name is skipped with E08.
        App.util.updateKeeperApp(UpdateCheckResponse(url = "http://updates.example/GalriRel_player_1.2.apk"), cmd)
        completeDownload("GalriRel_player_1.2.apk")
        awaitLog("E08_FileNotFound")
        assertTrue(keeperLog().contains("install skipped"))
    }

    @Test
    fun failedDownloadReportsE01() {
        installTarget()
        App.util.update(false, url("GalriRel_player_1.2.apk"), "Update", cmd)
        // A failed download status gives E01, clears the flag and removes the id from the map.
        completeDownload("GalriRel_player_1.2.apk", status = DownloadManager.STATUS_FAILED)
        awaitLog("E01_DownloadErr")
        assertFalse(App.isUpdateProcessing)
        assertTrue(App.fileDownloadIdMap.isEmpty())
    }

    @Test
    fun installStatusPendingAsksUserAndFailureIsLogged() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        fun status(code: Int) = Intent(app(), UpdateStatusReceiver::class.java)
            .putExtra(PackageInstaller.EXTRA_STATUS, code).putExtra(Intent.EXTRA_INTENT, confirm)
        // Pending user action starts the confirm intent; failure is only logged and starts no
        // reboot.
        app().sendBroadcast(status(PackageInstaller.STATUS_PENDING_USER_ACTION))
        app().sendBroadcast(status(PackageInstaller.STATUS_FAILURE))
        awaitLog("Installation FAILED")
        assertEquals(confirm.action, shadowOf(app()).nextStartedActivity.action)
        assertEquals(null, shadowOf(app()).peekNextStartedService())
    }
}
