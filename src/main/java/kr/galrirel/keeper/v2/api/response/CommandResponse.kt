/*
 * Carries a command's result code, its messages and a nested screen pair, and every field has a
 * default value.
 */
package kr.galrirel.keeper.v2.api.response

data class CommandResponse(
    val code: Int = 0,
    val local_message: String = "",
    val message: String = "",
    val screen : Screen = Screen()
) {
    data class Screen(
        val command: String = "",
        val event: String = ""
    )
}
