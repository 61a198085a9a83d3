/*
 * Holds a date and a date-time as strings, each defaulting to empty.
 */
package kr.galrirel.keeper.v2.data

data class AliveData(
    val date: String = "",
    val dateTime: String = ""
)
