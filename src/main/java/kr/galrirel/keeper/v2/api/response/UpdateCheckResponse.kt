/*
 * Describes an update check result: download url, Long file_size and hash, each defaulting to zero
 * or empty.
 */
package kr.galrirel.keeper.v2.api.response

data class UpdateCheckResponse(
    val code: Int = 0,
    val message: String = "",
    val local_message: String = "",
    val url: String = "",
    val file_size: Long = 0,
    val hash: String = ""
)
