package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import unnamed.gk4

@Composable
fun RowScope.composeThisMonthButton() {
    Text("Bulan ini")
}

@Composable
fun composeDialogIcon() {
    // A null description marks the icon as decorative for accessibility services.
    Icon(gk4.a(), contentDescription = null)
}

@Composable
fun RowScope.composeCloseButton() {
    Text("Tutup")
}

@Composable
fun RowScope.composeLastMonthButton() {
    Text("Bulan lalu")
}
