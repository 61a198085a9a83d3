/*
 * Carries a configuration reply with a code, messages, device identifiers and a list of
 * LayoutData, all mutable, nullable and null by default.
 */
package kr.galrirel.keeper.v2.api.response

import kr.galrirel.keeper.v2.data.LayoutData

data class ConfigResponse(
    var code: Int? = null,
    var message: String? = null,
    var local_message: String? = null,
    var device: Device? = null,
    var layouts: List<LayoutData>? = null
) {
    data class Device(
        var device_id: String? = null,
        var site_id: String? = null,
        var api_key: String? = null
    )
}
