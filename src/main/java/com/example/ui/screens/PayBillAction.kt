package com.example.ui.screens

import com.example.data.AppDataRepository
import com.example.model.AgendaItem
import unnamed.d62

internal class PayBillAction(
    private val repository: AppDataRepository,
    private val agenda: AgendaItem,
    private val infoSnackbarDelegate: d62,
) : () -> Unit {
    override fun invoke(): Unit {
        // Payment is recorded before the message, which always reports success using the title
        // captured here.
        repository.payBill(agenda.id)
        `AgendaScreen$lambda$34`(infoSnackbarDelegate, "Tagihan ${agenda.title} berhasil dibayar & dicatat di Keuangan!")
    }
}
