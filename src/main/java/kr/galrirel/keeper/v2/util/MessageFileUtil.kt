/*
 * Saves raw message text as UTF-8 JSON files in App.CACHE_FOLDER. Each file is named from
 * TimeUtil.createFileTime, with an optional type suffix. Any exception is logged and turned into a
 * null return.
 */
package kr.galrirel.keeper.v2.util

import android.util.Log

import java.io.File

import kr.galrirel.keeper.v2.App

object MessageFileUtil {
    private const val tag = "MessageFileUtil"

    // raw json 전문을 cache 폴더에 json 파일로 저장
    fun saveMessage(message: String, type: String? = null): File? {
        return try {
            val fileName = createMessageFileName(type)
            val file = File(App.CACHE_FOLDER, fileName)

            // writeText replaces an existing file, so two saves with the same timestamp and type
            // keep only the last one.
            file.writeText(message, Charsets.UTF_8)

            Log.d(tag, "message file saved: ${file.name}")
            file
        } catch (e: Exception) {
            Log.e(tag, "message file save error: ${e.message}")
            null
        }
    }

    // 파일명 생성 : {시간}.json 또는 {시간}_{type}.json
    private fun createMessageFileName(type: String? = null): String {
        val baseName = TimeUtil.createFileTime()

        // A null or blank type gives "<time>.json", and a type of "push" gives "<time>_push.json".
        return if (type.isNullOrBlank()) {
            "$baseName.json"
        } else {
            "${baseName}_$type.json"
        }
    }
}
