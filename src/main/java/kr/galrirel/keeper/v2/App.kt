package kr.galrirel.keeper.v2

import android.app.Application
import android.content.Context
import android.os.Environment

import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger

import java.io.File
import java.util.concurrent.ConcurrentHashMap

import kr.galrirel.keeper.v2.data.DownloadFileData
import kr.galrirel.keeper.v2.monitor.MonitorContext
import kr.galrirel.keeper.v2.util.DownloadManagerController
import kr.galrirel.keeper.v2.util.KeeperUtil
import kr.galrirel.keeper.v2.util.PackageUtil
import kr.galrirel.keeper.v2.util.SharedPreferencesManager

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // instance is set before anything else because context() and VERSION_NAME() read it;
        // calling either before onCreate throws UninitializedPropertyAccessException.
        instance = this
        Logger.addLogAdapter(AndroidLogAdapter())

        util = KeeperUtil(this)
        pref = SharedPreferencesManager(this)
        downloadManager = DownloadManagerController(this)

        // 설치된 대상 앱(플레이어/뷰어/인포메이션) 확인
        val target = PackageUtil.getGalriRelTargetPackageName(this)
        // At most one of the three flags is true, and none is when no target app is installed
        // (targetPkg is then null). Calling onCreate again recomputes them, which the tests rely
        // on after installing a target.
        MonitorContext.targetPkg = target
        MonitorContext.isPlayer = target == PackageUtil.PLAYER
        MonitorContext.isViewer = target == PackageUtil.VIEWER
        MonitorContext.isInformation = target == PackageUtil.INFORMATION
    }

    companion object {
        private lateinit var instance: App

        lateinit var util: KeeperUtil
        lateinit var pref: SharedPreferencesManager
        lateinit var downloadManager: DownloadManagerController

        // MQ 기본값: server_config.json 이 없거나 값이 잘못되었을 때 사용
        const val rabbitMqHost = "localhost"
        const val rabbitMqPort = 5672
        const val rabbitMqttPort = 1883
        const val rabbitMqUseSsl = false

        /**
         * Volatile so a write on one thread is seen at once by other threads.
         */
        @Volatile
        var isUpdateProcessing = false

        // 다운로드 id → 파일 정보
        val fileDownloadIdMap = ConcurrentHashMap<Long, DownloadFileData>()

        /**
         * Throws if called before App.onCreate has run.
         */
        fun context(): Context = instance.applicationContext

        /**
         * versionName may be null; it becomes "" here.
         */
        fun VERSION_NAME(): String =
            instance.packageManager.getPackageInfo(instance.packageName, 0).versionName ?: ""

        // 플레이어 앱과 공유하는 외부 저장소 폴더
        @Suppress("DEPRECATION")
        private val ROOT_FOLDER: File get() = File(Environment.getExternalStorageDirectory(), "GalriRel")
        /**
         * These are getters, so each access builds a new File from the current external storage
         * directory.
         */
        val CACHE_FOLDER: File get() = File(ROOT_FOLDER, "cache")
        val CONFIG_FOLDER: File get() = File(ROOT_FOLDER, "config")
        val DATA_FOLDER: File get() = File(ROOT_FOLDER, "data")
        val LOG_FOLDER: File get() = File(ROOT_FOLDER, "log")
        val APK_FOLDER: File get() = File(ROOT_FOLDER, "apk")
    }
}
