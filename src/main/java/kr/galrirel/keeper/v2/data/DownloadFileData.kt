/*
 * Describes a file by name, flag and hash, optionally linked to a CommandReportContext.
 */
package kr.galrirel.keeper.v2.data

data class DownloadFileData(
    val fileName: String,
    val flag: String,
    val hash: String,
    val commandContext: CommandReportContext? = null
)
