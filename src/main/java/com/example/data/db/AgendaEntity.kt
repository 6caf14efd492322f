/*
 * Stores one agenda as a row of the Room table agendas and converts it to and from the AgendaItem
 * model. Both mappers copy every column by name with no change or checks. A field added on one
 * side must therefore be added to the entity, to both mappers and, because the schema is
 * versioned, to a migration in AppDatabase, as completedAt was through MIGRATION_1_2.
 */
package com.example.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.model.AgendaItem

@Entity(tableName = "agendas")
data class AgendaEntity(
    @PrimaryKey val id: String,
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
) {
    /**
     * Gives callers outside the database layer a plain model; no value is transformed or
     * validated.
     */
    fun toModel(): AgendaItem = AgendaItem(
        id = id,
        title = title,
        category = category,
        date = date,
        timeStart = timeStart,
        timeEnd = timeEnd,
        locationOrLink = locationOrLink,
        isOnline = isOnline,
        sourceBadge = sourceBadge,
        isCompleted = isCompleted,
        isBill = isBill,
        billAmount = billAmount,
        billIdCustomer = billIdCustomer,
        isBillPaid = isBillPaid,
        isUrgent = isUrgent,
        reminderNote = reminderNote,
        recurrence = recurrence,
        participants = participants,
        completedAt = completedAt
    )

    companion object {
        // Inverse of toModel, copying each model field into the matching column unchanged before
        // the entity is written.
        fun fromModel(model: AgendaItem): AgendaEntity = AgendaEntity(
            id = model.id,
            title = model.title,
            category = model.category,
            date = model.date,
            timeStart = model.timeStart,
            timeEnd = model.timeEnd,
            locationOrLink = model.locationOrLink,
            isOnline = model.isOnline,
            sourceBadge = model.sourceBadge,
            isCompleted = model.isCompleted,
            isBill = model.isBill,
            billAmount = model.billAmount,
            billIdCustomer = model.billIdCustomer,
            isBillPaid = model.isBillPaid,
            isUrgent = model.isUrgent,
            reminderNote = model.reminderNote,
            recurrence = model.recurrence,
            participants = model.participants,
            completedAt = model.completedAt
        )
    }
}
