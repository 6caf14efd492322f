/*
 * One scanned agenda entry; every field except title has a default.
 */
package com.example.data.ai

data class ScannedAgendaData(
    val title: String,
    val date: String = "",
    val timeStart: String = "",
    val timeEnd: String = "",
    val location: String = "",
    val category: String = "Lainnya",
    val note: String = ""
)
