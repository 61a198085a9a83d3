/*
 * Holds the settings needed to reach a message broker and a screen-capture endpoint.
 */
package kr.galrirel.keeper.v2.data

data class ServerConfigData(
    val mqHost: String,
    val amqpPort: Int,
    val mqttPort: Int,
    val useSsl: Boolean,
    val screenCaptureUrl: String = ""
)
