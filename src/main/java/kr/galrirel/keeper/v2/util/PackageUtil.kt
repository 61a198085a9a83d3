package kr.galrirel.keeper.v2.util

import android.content.Context
import android.content.pm.PackageManager

object PackageUtil {
    const val PLAYER = "kr.galrirel.player"
    const val VIEWER = "kr.galrirel.viewer"
    const val INFORMATION = "kr.galrirel.information"

    /**
     * 설치된 대상 앱의 패키지명. 앞에 있는 것이 우선이며, 하나도 없으면 null.
     */
    fun getGalriRelTargetPackageName(context: Context): String? =
        listOf(PLAYER, VIEWER, INFORMATION).firstOrNull { pkg ->
            try {
                // Throws NameNotFoundException when pkg is not installed.
                context.packageManager.getPackageInfo(pkg, 0)
                true
            } catch (_: PackageManager.NameNotFoundException) {
                // Only NameNotFoundException counts as "absent"; any other exception propagates.
                false
            }
        }
}
