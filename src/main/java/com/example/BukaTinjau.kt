package com.example

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Sinyal sederhana (bukan event) untuk mengajak layar "Tinjau & Konfirmasi" terbuka.
 * Diset true saat entri baru masuk dari luar aplikasi (gambar atau teks dibagikan).
 * Entri masuknya sendiri sudah tersimpan di antrean lewat AppDataRepository; ini hanya
 * memicu pembukaan tab-nya.
 */
object BukaTinjau {
    /**
     * StateFlow keeps only the latest value, so repeated true signals merge until reset.
     */
    val minta = MutableStateFlow(false)
}
