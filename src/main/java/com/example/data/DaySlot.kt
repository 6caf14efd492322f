/*
 * Immutable value of five strings plus a flag marking the current day.
 */
package com.example.data

data class DaySlot(
        val dName: String,
        val dStr: String,
        val slashP: String,
        val dashP: String,
        val dotP: String,
        val isToday: Boolean
    )
