/*
 * Immutable value holding three strings, bentrokDengan, saranMulai and saranSelesai, none with
 * defaults.
 */
package com.example.model

data class KonflikAgenda(
    val bentrokDengan: String,
    val saranMulai: String,
    val saranSelesai: String
)
