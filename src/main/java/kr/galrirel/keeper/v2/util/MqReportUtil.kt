package kr.galrirel.keeper.v2.util

import com.google.gson.Gson

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import kr.galrirel.keeper.v2.App
import kr.galrirel.keeper.v2.data.report.MqCommandReportData
import kr.galrirel.keeper.v2.data.report.MqEventReportData

import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * 명령/이벤트 보고를 JSON 으로 MQ(MQTT) 브로커에 발행한다.
 * 발행은 IO 스레드에서 하며, 실패는 던지지 않고 키퍼 로그에 남긴다.
 */
object MqReportUtil {
    const val REPORT_TOPIC = "keeper/report"

    private val gson by lazy { Gson() }
    /**
     * SupervisorJob: one failed publish does not cancel the scope or later publishes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * A missing config gives empty site and device IDs; the report is still sent.
     */
    fun sendCommandReport(uuid: String, success: Boolean, event: String?, by: String?, desc: String?) = publish {
        val config = App.util.readConfig()
        MqCommandReportData(
            siteID = config?.siteShortName ?: "",
            deviceID = config?.deviceID ?: "",
            time = TimeUtil.createTime(),
            timestamp = TimeUtil.createTimestamp(),
            uuid = uuid,
            success = success,
            event = event,
            by = by,
            desc = desc
        )
    }

    fun sendEventReport(event: String, trigger: String, desc: String?) = publish {
        val config = App.util.readConfig()
        MqEventReportData(
            siteID = config?.siteShortName ?: "",
            deviceID = config?.deviceID ?: "",
            time = TimeUtil.createTime(),
            timestamp = TimeUtil.createTimestamp(),
            event = event,
            trigger = trigger,
            desc = desc
        )
    }

    /**
     * Returns at once. build runs on an IO thread inside the try, so errors in reading config or
     * building the report are logged and never reach the caller.
     */
    private fun publish(build: () -> Any) {
        scope.launch {
            // Declared outside the try so the failure log can show the payload. It stays "" if
            // build or serialising failed.
            var json = ""
            try {
                json = gson.toJson(build())
                val server = ServerConfigUtil.readServerConfig()
                val uri = "${if (server.useSsl) "ssl" else "tcp"}://${server.mqHost}:${server.mqttPort}"
                // A new client with a random id and in-memory persistence is made per report.
                // Nothing is kept between reports, so a failed report is not retried.
                val client = MqttClient(uri, MqttClient.generateClientId(), MemoryPersistence())
                try {
                    client.connect(MqttConnectOptions().apply { isCleanSession = true })
                    // QoS 1 means at-least-once delivery, so the broker may get a report twice.
                    client.publish(REPORT_TOPIC, MqttMessage(json.toByteArray()).apply { qos = 1 })
                    client.disconnect()
                } finally {
                    // close runs even when connect or publish throws.
                    client.close()
                }
                App.util.writeLogToFile("MQ", "report sent | $json")
            } catch (e: Exception) {
                App.util.writeLogToFile("MQ", "report failed | $json | ${e.javaClass.simpleName}: ${e.message}")
            }
        }
    }
}
