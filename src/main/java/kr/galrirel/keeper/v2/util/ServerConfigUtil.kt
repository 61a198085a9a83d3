/*
 * Loads server connection settings from a JSON file in the app's config folder, falling back to
 * defaults taken from App and a string resource. A missing file, or any exception while reading or
 * parsing, returns the defaults unchanged. Otherwise each field is checked on its own, so one
 * invalid value falls back without discarding the others.
 */
package kr.galrirel.keeper.v2.util

import android.util.Log
import java.io.File
import kr.galrirel.keeper.v2.App
import kr.galrirel.keeper.v2.R
import kr.galrirel.keeper.v2.data.ServerConfigData
import org.json.JSONObject

object ServerConfigUtil {

    private fun serverConfigFile(): File = File(App.CONFIG_FOLDER, "server_config.json")

    fun readServerConfig(): ServerConfigData {
        val defaults = ServerConfigData(
            mqHost = App.rabbitMqHost,
            amqpPort = App.rabbitMqPort,
            mqttPort = App.rabbitMqttPort,
            useSsl = App.rabbitMqUseSsl,
            screenCaptureUrl = App.context().getString(R.string.base_upload_url).trim()
        )
        val file = serverConfigFile()

        if (!file.exists()) {
            Log.d("[SERVER_CONFIG]", "파일 없음 -> 기본값 사용")
            return defaults
        }
        try {
            val json = JSONObject(file.readText(Charsets.UTF_8))
            // A missing, non-string, empty or whitespace-only host falls back to the default host.
            val mqHost = (json.opt("mqHost") as? String)
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: defaults.mqHost
            // Only an Int from 1 to 65535 is kept; a port stored as a JSON string such as "5672"
            // fails the cast, and 0 or 70000 fail the range check.
            val amqpPort = (json.opt("amqpPort") as? Int)
                ?.takeIf { it in 1..65535 }
                ?: defaults.amqpPort
            val mqttPort = (json.opt("mqttPort") as? Int)
                ?.takeIf { it in 1..65535 }
                ?: defaults.mqttPort
            val useSsl = (json.opt("useSsl") as? Boolean) ?: defaults.useSsl
            val screenCaptureUrl = (json.opt("screenCaptureUrl") as? String)
                ?.trim()
                ?.takeIf { it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true) }
                ?: defaults.screenCaptureUrl

            return ServerConfigData(mqHost, amqpPort, mqttPort, useSsl, screenCaptureUrl)
                .also {
                    Log.d(
                        "[SERVER_CONFIG]",
                        "읽기 완료 | mqHost=${it.mqHost} | amqpPort=${it.amqpPort} | mqttPort=${it.mqttPort} | useSsl=${it.useSsl} | screenCaptureUrl=${it.screenCaptureUrl}"
                    )
                }
        } catch (e: Exception) {
            Log.e("[SERVER_CONFIG]", "읽기/파싱 오류 -> 기본값 사용: ${e.message}", e)
            return defaults
        }
    }
}
