package com.example.data

/**
 * Mendeteksi nama akun/wallet berdasarkan paket aplikasi pengirim notifikasi
 * dan kata kunci nama bank/wallet di dalam teks notifikasi.
 */
object DeteksiAkun {

    // Pencocokan sadar batas-kata agar nama pendek seperti "OVO" atau "BRI"
    // tidak cocok di tengah kata lain.
    private fun compilePatterns(vararg pola: String): List<Regex> =
        pola.map { Regex("(?i)(?<![a-z])$it(?![a-z])") }

    /**
     * paket entries are matched as substrings of the lowercased package name, so they must be
     * written in lowercase; kata patterns are case-insensitive through (?i).
     */
    data class Akun(
        val nama: String,
        val paket: List<String>,                 // potongan package name
        val kata: List<Regex>                    // pola batas-kata untuk teks notifikasi
    )

    // Urutan penting: entri pertama yang cocok dipakai, jadi yang lebih spesifik
    // diletakkan di atas, misalnya BCA Digital (blu) sebelum BCA.
    private val DAFTAR = listOf(
        Akun("blu",         listOf("co.id.bcadigital.blu", "bcadigital"),
                            compilePatterns("blu", "bca digital")),
        Akun("BRI",         listOf("id.co.bri.brimo", "id.co.bri.", "brimo"),
                            compilePatterns("brimo", "bri", "bank rakyat")),
        Akun("BCA",         listOf("com.bca", "bca.mobile", "klikbca", "mybca"),
                            compilePatterns("bca", "m-bca", "mybca", "klikbca")),
        Akun("Mandiri",     listOf("id.bmri.livin", "bmri", "mandiri"),
                            compilePatterns("livin", "mandiri")),
        Akun("BNI",         listOf("src.com.bni", "id.co.bni", "bni.wondr", "wondr"),
                            compilePatterns("bni", "wondr")),
        Akun("BSI",         listOf("co.id.bankbsi", "bsi.mobile", "bankbsi"),
                            compilePatterns("bsi", "byond")),
        Akun("BTN",         listOf("id.co.btn", "btn.mobile"),
                            compilePatterns("btn")),
        Akun("CIMB Niaga",  listOf("cimb", "octo"),
                            compilePatterns("cimb", "octo")),
        Akun("Permata",     listOf("permata"),
                            compilePatterns("permata")),
        Akun("Danamon",     listOf("danamon"),
                            compilePatterns("danamon", "d-bank")),
        Akun("Bank Jago",   listOf("com.jago", "jago"),
                            compilePatterns("jago")),
        Akun("SeaBank",     listOf("seabank"),
                            compilePatterns("seabank")),
        Akun("Jenius",      listOf("jenius", "btpn"),
                            compilePatterns("jenius")),
        Akun("Allo Bank",   listOf("allobank", "allo"),
                            compilePatterns("allo bank", "allobank")),
        Akun("GoPay",       listOf("gojek", "gopay"),
                            compilePatterns("gopay")),
        Akun("OVO",         listOf("ovo"),
                            compilePatterns("ovo")),
        // "DANA" tidak boleh diikuti kata kerja uang, supaya
        // "Dana Masuk Rp..." tidak terbaca sebagai akun DANA.
        Akun("DANA",        listOf("id.dana", "dana"),
                            compilePatterns("dana(?!\\s+(masuk|keluar|telah|sebesar|diterima|ditransfer|dikirim))")),
        Akun("ShopeePay",   listOf("shopee"),
                            compilePatterns("shopeepay", "shopee pay")),
        Akun("LinkAja",     listOf("linkaja", "telkom.mwallet"),
                            compilePatterns("linkaja")),
        Akun("Flip",        listOf("id.flip", "flip"),
                            compilePatterns("flip"))
    )

    /**
     * Tentukan akun dari data notifikasi. Cek package name dulu,
     * lalu appName, lalu teksnya.
     */
    fun dariNotifikasi(packageName: String?, appName: String?, teks: String?): String? {
        // 1. Cocokkan dengan package name
        val pkg = (packageName ?: "").lowercase()
        // A null or blank package name skips straight to the appName and text checks.
        if (pkg.isNotBlank()) {
            // The first entry in DAFTAR order wins. For example, "co.id.bcadigital.blu" contains
            // "bcadigital" and returns "blu" before BCA's "com.bca" is ever checked. A package
            // match returns at once, so appName and text can never override it.
            DAFTAR.firstOrNull { a -> a.paket.any { pkg.contains(it) } }
                ?.let { return it.nama }
        }
        // 2. Cocokkan dengan nama aplikasi
        dariTeks(appName)?.let { return it }
        // 3. Cocokkan dengan teks notifikasi
        return dariTeks(teks)
    }

    /** Cari nama akun dari kata kunci di dalam teks. */
    fun dariTeks(teks: String?): String? {
        // Null or blank input matches nothing; if all three sources give null, dariNotifikasi
        // returns null.
        if (teks.isNullOrBlank()) return null
        // The lookarounds reject only letters, so digits and punctuation count as boundaries.
        // "BRI123" and "BRI," match "bri", but "BRImo" is matched only by the "brimo" pattern.
        return DAFTAR.firstOrNull { a -> a.kata.any { it.containsMatchIn(teks) } }?.nama
    }
}
