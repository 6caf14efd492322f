/*
 * Converts transaction records between rows of the Room table "transactions" and TransactionItem
 * models, copying each field across unchanged. The one converted field is the input source.
 * fromModel stores the enum constant's name as text, and toModel parses it back, so a model that
 * is written and read again comes out equal.
 */
package com.example.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.model.TransactionItem
import com.example.model.TransactionSource

@Entity(tableName = "transactions")
data class TransactionEntity(
    @PrimaryKey val id: String,
    val title: String,
    val subtitle: String,
    val amount: Long,
    val isExpense: Boolean,
    val date: String,
    val time: String,
    val account: String,
    val category: String,
    val inputSource: String, // stored as enum name
    val sourceBadgeText: String,
    val voiceTranscript: String? = null,
    val isVerified: Boolean = true,
    val receiptItemCount: Int? = null,
    val note: String? = null
) {
    fun toModel(): TransactionItem {
        return TransactionItem(
            id = id,
            title = title,
            subtitle = subtitle,
            amount = amount,
            isExpense = isExpense,
            date = date,
            time = time,
            account = account,
            category = category,
            inputSource = try {
                // valueOf accepts only an exact, case-sensitive constant name and throws
                // IllegalArgumentException for any other text.
                TransactionSource.valueOf(inputSource)
            } catch (e: Exception) {
                // A stored name with no matching constant reads back as MANUAL, so the row still
                // loads.
                TransactionSource.MANUAL
            },
            sourceBadgeText = sourceBadgeText,
            voiceTranscript = voiceTranscript,
            isVerified = isVerified,
            receiptItemCount = receiptItemCount,
            note = note
        )
    }

    companion object {
        /**
         * Stores inputSource by its name so that toModel can parse it back with valueOf.
         */
        fun fromModel(model: TransactionItem): TransactionEntity {
            return TransactionEntity(
                id = model.id,
                title = model.title,
                subtitle = model.subtitle,
                amount = model.amount,
                isExpense = model.isExpense,
                date = model.date,
                time = model.time,
                account = model.account,
                category = model.category,
                inputSource = model.inputSource.name,
                sourceBadgeText = model.sourceBadgeText,
                voiceTranscript = model.voiceTranscript,
                isVerified = model.isVerified,
                receiptItemCount = model.receiptItemCount,
                note = model.note
            )
        }
    }
}
