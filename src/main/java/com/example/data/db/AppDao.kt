/*
 * Declares the Room queries for agendas, transactions and chat messages. Reads return Flow, so
 * Room emits the whole sorted list again whenever the table changes. Writes are suspend functions
 * and must run in a coroutine. Inserts use REPLACE, so a row whose primary key already exists is
 * overwritten instead of failing.
 */
package com.example.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface AppDao {
    /**
     * The date and timeStart columns are sorted as text, so the order is chronological only when
     * they are stored in a sortable form such as zero-padded, year-first strings.
     */
    @Query("SELECT * FROM agendas ORDER BY date ASC, timeStart ASC")
    fun getAllAgendas(): Flow<List<AgendaEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAgendas(agendas: List<AgendaEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAgenda(agenda: AgendaEntity)

    @Query("DELETE FROM agendas WHERE id = :id")
    suspend fun deleteAgendaById(id: String)

    @Query("DELETE FROM agendas")
    suspend fun deleteAllAgendas()

    /**
     * Matches the row by primary key and changes nothing if no row has that id.
     */
    @Update
    suspend fun updateAgenda(agenda: AgendaEntity)

    /**
     * Newest first, again comparing date as text.
     */
    @Query("SELECT * FROM transactions ORDER BY date DESC")
    fun getAllTransactions(): Flow<List<TransactionEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTransactions(transactions: List<TransactionEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTransaction(transaction: TransactionEntity)

    @Query("DELETE FROM transactions WHERE id = :id")
    suspend fun deleteTransactionById(id: String)

    @Query("DELETE FROM transactions")
    suspend fun deleteAllTransactions()

    /**
     * Deletes every row whose source is not exactly 'manual'; a row with a NULL source would be
     * kept, since NULL != 'manual' is not true in SQL.
     */
    @Query("DELETE FROM transactions WHERE source != 'manual'")
    suspend fun clearNonManualTransactions()

    /**
     * Oldest first, so the list reads in conversation order.
     */
    @Query("SELECT * FROM chat_messages ORDER BY timestamp ASC")
    fun getAllChatMessages(): Flow<List<ChatMessageEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChatMessages(messages: List<ChatMessageEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChatMessage(message: ChatMessageEntity)

    @Query("DELETE FROM chat_messages")
    suspend fun deleteAllChatMessages()
}
