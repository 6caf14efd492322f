/*
 * Immutable record of one agenda entry, keeping date and times as strings plus optional bill and
 * completion details.
 */
package com.example.model

/**
 * Only id, title, category, date, timeStart and timeEnd must be given; all other fields have
 * defaults.
 */
data class AgendaItem(
    val id: String,
    val title: String,
    val category: String,
    val date: String,
    val timeStart: String,
    val timeEnd: String,
    val locationOrLink: String? = null,
    val isOnline: Boolean = false,
    val sourceBadge: String? = null,
    val isCompleted: Boolean = false,
    val isBill: Boolean = false,
    val billAmount: Long? = null,
    val billIdCustomer: String? = null,
    val isBillPaid: Boolean = false,
    val isUrgent: Boolean = false,
    val reminderNote: String = "Pengingat 15 menit sebelumnya",
    val recurrence: String? = null,
    val participants: String? = null,
    val completedAt: Long? = null
)
