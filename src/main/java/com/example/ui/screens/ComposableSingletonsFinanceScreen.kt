package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.primaryEmerald
import unnamed.aw4
import unnamed.cp4
import unnamed.ds3
import unnamed.dv4
import unnamed.ep4
import unnamed.k32
import unnamed.r60
import unnamed.t31
import unnamed.w60

/**
 * Emits nothing, so it fills a composable slot without adding any layout node.
 */
@Composable
fun composeEmptyPlaceholder() {
}

/**
 * The RowScope receiver means these helpers can only be called inside row content, such as a
 * button's label.
 */
@Composable
fun RowScope.composeCancelButton() {
    Text("Batal")
}

@Composable
fun RowScope.composeOkButton() {
    Text("OK", color = r60.d)
}

@Composable
fun composeNextButton() {
    // This control is icon-only, so the description is the only label a screen reader gets.
    Icon(ep4.c(), contentDescription = "Berikutnya", tint = w60.a.current.s)
}

@Composable
fun composeThisMonthLabel() {
    // Uses the same colour, weight and 10sp copy of the theme style as the review chip's label, so
    // the two small labels match.
    Text(
        "Bulan Ini",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = primaryEmerald,
        fontWeight = t31.Z,
        style = ds3.a.current.o.copy(fontSize = 10.sp)
    )
}

@Composable
fun composeDownloadFinanceButton() {
    Text("Unduh Laporan Keuangan")
}

@Composable
fun composePreviousButton() {
    Icon(cp4.b(), contentDescription = "Sebelumnya", tint = w60.a.current.s)
}

@Composable
fun composeDownloadReportButton() {
    // The 38dp box fixes the slot size whatever the size of the 18dp icon inside it.
    Box(modifier = Modifier.size(38.dp), contentAlignment = k32.X) {
        Icon(
            aw4.c(),
            contentDescription = "Unduh Laporan",
            modifier = Modifier.size(18.dp),
            tint = w60.a.current.q
        )
    }
}

@Composable
fun RowScope.composePdfExportButton() {
    // The description is null because the text beside the icon already names the action.
    Icon(Icons.Filled.PictureAsPdf, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text("Unduh Berkas PDF (.pdf)")
}

@Composable
fun RowScope.composeCsvExportButton() {
    Icon(Icons.Filled.TableChart, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text("Ekspor Spreadsheet (.csv)")
}

@Composable
fun composeReviewSection() {
    // Small icon-and-label chip in the primary accent colour
    Row(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = k32.d0
    ) {
        Icon(
            dv4.b(),
            contentDescription = "Tinjau Ulang",
            modifier = Modifier.size(12.dp),
            tint = primaryEmerald
        )
        Text(
            "Tinjau Ulang",
            color = primaryEmerald,
            fontWeight = t31.Z,
            style = ds3.a.current.o.copy(fontSize = 10.sp)
        )
    }
}
