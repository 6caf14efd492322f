package com.example.work

/** Satu entri laporan bulanan. */
data class LaporanBulananItem(
    val kunci: String,
    val judul: String,
    val poin: List<String>,
    val dibuat: Long,
    /** true bila data hanya sampai hari ini. */
    val sampaiHariIni: Boolean,
)
