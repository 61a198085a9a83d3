/*
 * Carries a required uuid, with optional event and by values that default to null.
 */
package kr.galrirel.keeper.v2.data

data class CommandReportContext(
    val uuid: String,
    val event: String? = null,
    val by: String? = null
)
