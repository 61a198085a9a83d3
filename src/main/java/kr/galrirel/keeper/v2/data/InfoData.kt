/*
 * Holds a numeric code, two messages, a device record and an optional layout list, all as mutable
 * vars.
 */
package kr.galrirel.keeper.v2.data

data class InfoData(
    var code: Int? = null,
    var message: String? = null,
    var local_message: String? = null,
    var device: Device = Device(),
    var layouts: List<LayoutData>? = null
) {
    /**
     * Device defaults to an empty instance, so it is never null; only ss_upload stays nullable.
     */
    data class Device(
        var device_id: String = "",
        var tags: String = "",
        var ss_filename: String = "",
        var ss_folder: String = "",
        var ss_upload: Boolean? = null
    )
}
