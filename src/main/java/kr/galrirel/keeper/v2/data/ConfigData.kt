/*
 * Groups device, key and package settings; `package` needs backticks because it is a Kotlin
 * keyword.
 */
package kr.galrirel.keeper.v2.data

data class ConfigData(
    val deviceID: String = "",
    val apiKey: String = "",
    val `package`: String = "",
    val siteShortName: String? = null
)
