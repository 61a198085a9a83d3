package kr.galrirel.keeper.v2.util

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kr.galrirel.keeper.v2.App
import kr.galrirel.keeper.v2.awaitLog
import kr.galrirel.keeper.v2.writeFile
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Needs the broker on loopback (mosquitto, started by .ci/run). */
@RunWith(RobolectricTestRunner::class)
class MqReportTest {
    @Before
    fun setUp() {
        // Supplies the site and device IDs that every report carries.
        writeFile(App.CONFIG_FOLDER, "config.json", """{"deviceID":"D-7","apiKey":"k","package":"p","siteShortName":"S-1"}""")
    }

    @Test
    fun reportsArriveAtTheBrokerAsJson() {
        writeFile(App.CONFIG_FOLDER, "server_config.json", """{"mqHost":"127.0.0.1","mqttPort":1883}""")
        val received = LinkedBlockingQueue<JsonObject>()
        val subscriber = MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), MemoryPersistence())
        subscriber.connect()
        // Subscribes before anything is sent, so a report published earlier would not reach this
        // client.
        subscriber.subscribe(MqReportUtil.REPORT_TOPIC) { _, msg -> received.add(JsonParser.parseString(String(msg.payload)).asJsonObject) }
        try {
            MqReportUtil.sendCommandReport("uuid-9", false, "update", "admin", "E07_FileUrlNotFound")
            // poll returns null after 10 s, and !! then fails the test.
            val command = received.poll(10, TimeUnit.SECONDS)!!
            // Report keys are hyphenated: "type", "site-ID", "device-ID".
            assertEquals("command-report", command["type"].asString)
            assertEquals("S-1", command["site-ID"].asString)
            assertEquals("D-7", command["device-ID"].asString)
            assertEquals("uuid-9", command["uuid"].asString)
            assertEquals(false, command["success"].asBoolean)
            assertEquals("E07_FileUrlNotFound", command["desc"].asString)
            // The timestamp is in seconds and must be within 60 s of now.
            assertTrue(System.currentTimeMillis() / 1000 - command["timestamp"].asLong < 60)

            MqReportUtil.sendEventReport("restart", "A", "gap>=5m")
            val event = received.poll(10, TimeUnit.SECONDS)!!
            assertEquals("event-report", event["type"].asString)
            assertEquals("restart", event["event"].asString)
            assertEquals("A", event["trigger"].asString)
            assertEquals("gap>=5m", event["desc"].asString)
        } finally {
            subscriber.disconnect()
            subscriber.close()
        }
    }

    @Test
    fun unreachableBrokerIsLoggedNotThrown() {
        // Port 1 on loopback refuses the connection, so publishing fails.
        writeFile(App.CONFIG_FOLDER, "server_config.json", """{"mqHost":"127.0.0.1","mqttPort":1}""")
        MqReportUtil.sendEventReport("reboot", "A", "gap>=10m")
        // The failure line holds the payload, starting with site-ID; nothing is thrown to the
        // caller.
        awaitLog("[MQ] report failed | {\"site-ID\":\"S-1\"")
    }
}
