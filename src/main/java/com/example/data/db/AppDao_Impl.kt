/*
 * Implements AppDao on a RoomDatabase for three tables: transactions, agendas and chat_messages.
 * Writes run inside performSuspending, either through insert or update adapters built once in the
 * constructor or through DELETE statements prepared on each call. Reads return Flows from
 * createFlow that re-run a SELECT whenever their named table changes and map each row into an
 * entity. Booleans are stored as 1/0 and nullable fields as SQL NULL, so a table's bind code and
 * its read mapping must stay in step column for column.
 */
package com.example.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.concurrent.atomics.ExperimentalAtomicApi
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION", "RemoveRedundantSpreadOperator") @OptIn(ExperimentalAtomicApi::class)
public class AppDao_Impl(
  __db: RoomDatabase,
) : AppDao {
  /**
   * Single database handle that every method passes to performSuspending or createFlow; each call
   * gets its connection from it.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapter for transactions. Its INSERT OR REPLACE means a row that conflicts on a unique
   * or primary-key constraint is deleted and replaced instead of making the insert fail.
   */
  private val __insertAdapterOfTransactionEntity: EntityInsertAdapter<TransactionEntity>

  private val __insertAdapterOfAgendaEntity: EntityInsertAdapter<AgendaEntity>

  private val __insertAdapterOfChatMessageEntity: EntityInsertAdapter<ChatMessageEntity>

  /**
   * Update adapter for agendas. It finds the target row by id, so an entity whose id matches no
   * row changes nothing.
   */
  private val __updateAdapterOfAgendaEntity: EntityDeleteOrUpdateAdapter<AgendaEntity>
  /**
   * Builds all four adapters before any DAO method can run. Each adapter is a stateless object
   * that pairs one SQL string with a bind function that fills its placeholders.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfTransactionEntity = object : EntityInsertAdapter<TransactionEntity>() {
      // Fifteen columns and fifteen placeholders. The nth column takes the value bound at index n
      // in bind below, so adding or reordering a column means changing both places together.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `transactions` (`id`,`title`,`subtitle`,`amount`,`isExpense`,`date`,`time`,`account`,`category`,`inputSource`,`sourceBadgeText`,`voiceTranscript`,`isVerified`,`receiptItemCount`,`note`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TransactionEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.subtitle)
        statement.bindLong(4, entity.amount)
        // The Boolean is stored as 1 or 0. getAllTransactions reads any non-zero value back as
        // true.
        val _tmp: Int = if (entity.isExpense) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindText(6, entity.date)
        statement.bindText(7, entity.time)
        statement.bindText(8, entity.account)
        statement.bindText(9, entity.category)
        statement.bindText(10, entity.inputSource)
        statement.bindText(11, entity.sourceBadgeText)
        // A null voiceTranscript is bound as SQL NULL rather than as text. This lets the read side
        // tell "absent" apart from any string by using isNull.
        val _tmpVoiceTranscript: String? = entity.voiceTranscript
        if (_tmpVoiceTranscript == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpVoiceTranscript)
        }
        val _tmp_1: Int = if (entity.isVerified) 1 else 0
        statement.bindLong(13, _tmp_1.toLong())
        // The nullable Int is widened to Long because SQLiteStatement only binds integers as Long.
        // A value of 3 is stored as 3L, and null is stored as NULL.
        val _tmpReceiptItemCount: Int? = entity.receiptItemCount
        if (_tmpReceiptItemCount == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmpReceiptItemCount.toLong())
        }
        val _tmpNote: String? = entity.note
        if (_tmpNote == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpNote)
        }
      }
    }
    this.__insertAdapterOfAgendaEntity = object : EntityInsertAdapter<AgendaEntity>() {
      // Nineteen agenda columns. The bind indices 1 to 19 below follow this exact order, and the
      // update adapter repeats the same order.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `agendas` (`id`,`title`,`category`,`date`,`timeStart`,`timeEnd`,`locationOrLink`,`isOnline`,`sourceBadge`,`isCompleted`,`isBill`,`billAmount`,`billIdCustomer`,`isBillPaid`,`isUrgent`,`reminderNote`,`recurrence`,`participants`,`completedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AgendaEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.category)
        statement.bindText(4, entity.date)
        statement.bindText(5, entity.timeStart)
        statement.bindText(6, entity.timeEnd)
        val _tmpLocationOrLink: String? = entity.locationOrLink
        if (_tmpLocationOrLink == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLocationOrLink)
        }
        // isOnline, isCompleted, isBill, isBillPaid and isUrgent are all stored as 1 or 0.
        val _tmp: Int = if (entity.isOnline) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        val _tmpSourceBadge: String? = entity.sourceBadge
        if (_tmpSourceBadge == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpSourceBadge)
        }
        val _tmp_1: Int = if (entity.isCompleted) 1 else 0
        statement.bindLong(10, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.isBill) 1 else 0
        statement.bindLong(11, _tmp_2.toLong())
        val _tmpBillAmount: Long? = entity.billAmount
        if (_tmpBillAmount == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpBillAmount)
        }
        val _tmpBillIdCustomer: String? = entity.billIdCustomer
        if (_tmpBillIdCustomer == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpBillIdCustomer)
        }
        val _tmp_3: Int = if (entity.isBillPaid) 1 else 0
        statement.bindLong(14, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.isUrgent) 1 else 0
        statement.bindLong(15, _tmp_4.toLong())
        // reminderNote is non-nullable, so it is always bound as text. An empty reminder is stored
        // as text, not NULL.
        statement.bindText(16, entity.reminderNote)
        val _tmpRecurrence: String? = entity.recurrence
        if (_tmpRecurrence == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpRecurrence)
        }
        val _tmpParticipants: String? = entity.participants
        if (_tmpParticipants == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpParticipants)
        }
        // completedAt is NULL until set. getAllAgendas maps NULL back to null and not to 0.
        val _tmpCompletedAt: Long? = entity.completedAt
        if (_tmpCompletedAt == null) {
          statement.bindNull(19)
        } else {
          statement.bindLong(19, _tmpCompletedAt)
        }
      }
    }
    this.__insertAdapterOfChatMessageEntity = object : EntityInsertAdapter<ChatMessageEntity>() {
      // Seven chat columns. createdAt, the last one, is the sort key used by getAllChatMessages.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `chat_messages` (`id`,`isUser`,`text`,`timestamp`,`quickActionType`,`suggestedPrompt`,`createdAt`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ChatMessageEntity) {
        statement.bindText(1, entity.id)
        val _tmp: Int = if (entity.isUser) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        statement.bindText(3, entity.text)
        statement.bindText(4, entity.timestamp)
        val _tmpQuickActionType: String? = entity.quickActionType
        if (_tmpQuickActionType == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpQuickActionType)
        }
        val _tmpSuggestedPrompt: String? = entity.suggestedPrompt
        if (_tmpSuggestedPrompt == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpSuggestedPrompt)
        }
        // createdAt is a non-null Long bound directly, with no null branch.
        statement.bindLong(7, entity.createdAt)
      }
    }
    this.__updateAdapterOfAgendaEntity = object : EntityDeleteOrUpdateAdapter<AgendaEntity>() {
      // UPDATE OR ABORT sets all 19 columns and matches the row by id, which gives 20
      // placeholders. On a constraint violation the statement aborts instead of replacing the row.
      protected override fun createQuery(): String = "UPDATE OR ABORT `agendas` SET `id` = ?,`title` = ?,`category` = ?,`date` = ?,`timeStart` = ?,`timeEnd` = ?,`locationOrLink` = ?,`isOnline` = ?,`sourceBadge` = ?,`isCompleted` = ?,`isBill` = ?,`billAmount` = ?,`billIdCustomer` = ?,`isBillPaid` = ?,`isUrgent` = ?,`reminderNote` = ?,`recurrence` = ?,`participants` = ?,`completedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AgendaEntity) {
        // SET `id` = ? receives the same entity.id that the WHERE clause matches. The row keeps
        // its key, and only the other 18 columns change.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.category)
        statement.bindText(4, entity.date)
        statement.bindText(5, entity.timeStart)
        statement.bindText(6, entity.timeEnd)
        val _tmpLocationOrLink: String? = entity.locationOrLink
        if (_tmpLocationOrLink == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLocationOrLink)
        }
        val _tmp: Int = if (entity.isOnline) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        val _tmpSourceBadge: String? = entity.sourceBadge
        if (_tmpSourceBadge == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpSourceBadge)
        }
        val _tmp_1: Int = if (entity.isCompleted) 1 else 0
        statement.bindLong(10, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.isBill) 1 else 0
        statement.bindLong(11, _tmp_2.toLong())
        val _tmpBillAmount: Long? = entity.billAmount
        if (_tmpBillAmount == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpBillAmount)
        }
        val _tmpBillIdCustomer: String? = entity.billIdCustomer
        if (_tmpBillIdCustomer == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpBillIdCustomer)
        }
        val _tmp_3: Int = if (entity.isBillPaid) 1 else 0
        statement.bindLong(14, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.isUrgent) 1 else 0
        statement.bindLong(15, _tmp_4.toLong())
        statement.bindText(16, entity.reminderNote)
        val _tmpRecurrence: String? = entity.recurrence
        if (_tmpRecurrence == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpRecurrence)
        }
        val _tmpParticipants: String? = entity.participants
        if (_tmpParticipants == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpParticipants)
        }
        val _tmpCompletedAt: Long? = entity.completedAt
        if (_tmpCompletedAt == null) {
          statement.bindNull(19)
        } else {
          statement.bindLong(19, _tmpCompletedAt)
        }
        // Index 20 fills WHERE `id` = ?. For an entity with id "a1", index 1 sets id to "a1" and
        // index 20 selects row "a1".
        statement.bindText(20, entity.id)
      }
    }
  }

  /**
   * performSuspending(__db, false, true) runs the block on a writable connection inside a
   * transaction and suspends the caller until it commits. An existing row with a conflicting key
   * is replaced.
   */
  public override suspend fun insertTransaction(transaction: TransactionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTransactionEntity.insert(_connection, transaction)
  }

  /**
   * Every transaction in the list is inserted inside one transaction. If one row throws, the
   * exception propagates and the whole batch is rolled back.
   */
  public override suspend fun insertTransactions(transactions: List<TransactionEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTransactionEntity.insert(_connection, transactions)
  }

  /**
   * Inserts one agenda and replaces any row that has a conflicting key.
   */
  public override suspend fun insertAgenda(agenda: AgendaEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAgendaEntity.insert(_connection, agenda)
  }

  /**
   * Batch form of insertAgenda. All agendas are written inside the same transaction.
   */
  public override suspend fun insertAgendas(agendas: List<AgendaEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAgendaEntity.insert(_connection, agendas)
  }

  /**
   * Inserts one chat message and replaces any row that has a conflicting key.
   */
  public override suspend fun insertChatMessage(message: ChatMessageEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChatMessageEntity.insert(_connection, message)
  }

  /**
   * Batch form of insertChatMessage. All messages are written inside the same transaction.
   */
  public override suspend fun insertChatMessages(messages: List<ChatMessageEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChatMessageEntity.insert(_connection, messages)
  }

  /**
   * handle binds all 20 values and executes the UPDATE. The function returns Unit, so the caller
   * cannot see whether any row matched.
   */
  public override suspend fun updateAgenda(agenda: AgendaEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfAgendaEntity.handle(_connection, agenda)
  }

  /**
   * Deletes the agenda whose id equals the argument. An unknown id deletes nothing and raises no
   * error.
   */
  public override suspend fun deleteAgendaById(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM agendas WHERE id = ?"
    // use closes the prepared statement even if binding or stepping throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // The id fills the single placeholder at index 1, because SQLite placeholder indices start
      // at 1.
      _stmt.bindText(_argIndex, id)
      // A DELETE returns no rows, so one step runs it to completion.
      _stmt.step()
    }
  }

  /**
   * Has no WHERE clause, so it removes every row in agendas. Any getAllAgendas Flow then emits an
   * empty list.
   */
  public override suspend fun deleteAllAgendas(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM agendas"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Deletes the transaction with the given id. A missing id is a no-op.
   */
  public override suspend fun deleteTransactionById(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM transactions WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Empties the transactions table, and observers of getAllTransactions receive an empty list.
   */
  public override suspend fun deleteAllTransactions(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM transactions"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Removes every transaction whose inputSource differs from the literal 'MANUAL' and keeps only
   * rows marked 'MANUAL'. The insert adapter always binds inputSource as non-null text, so rows
   * written here never hit the NULL case of !=.
   */
  public override suspend fun clearNonManualTransactions(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM transactions WHERE inputSource != 'MANUAL'"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Removes all chat messages, and getAllChatMessages then emits an empty list.
   */
  public override suspend fun deleteAllChatMessages(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM chat_messages"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Returns a Flow that emits the full transaction list and emits a new list after each change to
   * the transactions table. The SQL runs again on every emission, not once.
   */
  public override fun getAllTransactions(): Flow<List<TransactionEntity>> {
    // id is written and read as text, so DESC compares strings: ids "9" and "10" come out as "9"
    // first, then "10".
    val _sql: String = "SELECT * FROM transactions ORDER BY id DESC"
    // createFlow(__db, false, arrayOf("transactions")) reads without a transaction and watches
    // only the transactions table. Changes to the other tables do not trigger a re-query.
    return createFlow(__db, false, arrayOf("transactions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once per query instead of being assumed from
        // SELECT *. A missing column throws instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSubtitle: Int = getColumnIndexOrThrow(_stmt, "subtitle")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfIsExpense: Int = getColumnIndexOrThrow(_stmt, "isExpense")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfTime: Int = getColumnIndexOrThrow(_stmt, "time")
        val _columnIndexOfAccount: Int = getColumnIndexOrThrow(_stmt, "account")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfInputSource: Int = getColumnIndexOrThrow(_stmt, "inputSource")
        val _columnIndexOfSourceBadgeText: Int = getColumnIndexOrThrow(_stmt, "sourceBadgeText")
        val _columnIndexOfVoiceTranscript: Int = getColumnIndexOrThrow(_stmt, "voiceTranscript")
        val _columnIndexOfIsVerified: Int = getColumnIndexOrThrow(_stmt, "isVerified")
        val _columnIndexOfReceiptItemCount: Int = getColumnIndexOrThrow(_stmt, "receiptItemCount")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _result: MutableList<TransactionEntity> = mutableListOf()
        // step returns true while rows remain. An empty table skips the loop and emits an empty
        // list.
        while (_stmt.step()) {
          val _item: TransactionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSubtitle: String
          _tmpSubtitle = _stmt.getText(_columnIndexOfSubtitle)
          val _tmpAmount: Long
          _tmpAmount = _stmt.getLong(_columnIndexOfAmount)
          val _tmpIsExpense: Boolean
          val _tmp: Int
          // The stored 1/0 is read as Long and narrowed. Any non-zero value becomes true.
          _tmp = _stmt.getLong(_columnIndexOfIsExpense).toInt()
          _tmpIsExpense = _tmp != 0
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpTime: String
          _tmpTime = _stmt.getText(_columnIndexOfTime)
          val _tmpAccount: String
          _tmpAccount = _stmt.getText(_columnIndexOfAccount)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpInputSource: String
          _tmpInputSource = _stmt.getText(_columnIndexOfInputSource)
          val _tmpSourceBadgeText: String
          _tmpSourceBadgeText = _stmt.getText(_columnIndexOfSourceBadgeText)
          val _tmpVoiceTranscript: String?
          if (_stmt.isNull(_columnIndexOfVoiceTranscript)) {
            _tmpVoiceTranscript = null
          } else {
            _tmpVoiceTranscript = _stmt.getText(_columnIndexOfVoiceTranscript)
          }
          val _tmpIsVerified: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsVerified).toInt()
          _tmpIsVerified = _tmp_1 != 0
          val _tmpReceiptItemCount: Int?
          if (_stmt.isNull(_columnIndexOfReceiptItemCount)) {
            _tmpReceiptItemCount = null
          } else {
            // The count was written as Long and is narrowed back to Int here.
            _tmpReceiptItemCount = _stmt.getLong(_columnIndexOfReceiptItemCount).toInt()
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          // Arguments are positional and must follow TransactionEntity's constructor order, which
          // matches the order of the insert columns.
          _item = TransactionEntity(_tmpId,_tmpTitle,_tmpSubtitle,_tmpAmount,_tmpIsExpense,_tmpDate,_tmpTime,_tmpAccount,_tmpCategory,_tmpInputSource,_tmpSourceBadgeText,_tmpVoiceTranscript,_tmpIsVerified,_tmpReceiptItemCount,_tmpNote)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every agenda and emits again after each change to the agendas table.
   */
  public override fun getAllAgendas(): Flow<List<AgendaEntity>> {
    // Rows sort by date text first, and timeStart breaks ties. Two agendas on the same date come
    // out in ascending timeStart order.
    val _sql: String = "SELECT * FROM agendas ORDER BY date ASC, timeStart ASC"
    return createFlow(__db, false, arrayOf("agendas")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // As in getAllTransactions, each column index is resolved by name once before the row
        // loop.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfTimeStart: Int = getColumnIndexOrThrow(_stmt, "timeStart")
        val _columnIndexOfTimeEnd: Int = getColumnIndexOrThrow(_stmt, "timeEnd")
        val _columnIndexOfLocationOrLink: Int = getColumnIndexOrThrow(_stmt, "locationOrLink")
        val _columnIndexOfIsOnline: Int = getColumnIndexOrThrow(_stmt, "isOnline")
        val _columnIndexOfSourceBadge: Int = getColumnIndexOrThrow(_stmt, "sourceBadge")
        val _columnIndexOfIsCompleted: Int = getColumnIndexOrThrow(_stmt, "isCompleted")
        val _columnIndexOfIsBill: Int = getColumnIndexOrThrow(_stmt, "isBill")
        val _columnIndexOfBillAmount: Int = getColumnIndexOrThrow(_stmt, "billAmount")
        val _columnIndexOfBillIdCustomer: Int = getColumnIndexOrThrow(_stmt, "billIdCustomer")
        val _columnIndexOfIsBillPaid: Int = getColumnIndexOrThrow(_stmt, "isBillPaid")
        val _columnIndexOfIsUrgent: Int = getColumnIndexOrThrow(_stmt, "isUrgent")
        val _columnIndexOfReminderNote: Int = getColumnIndexOrThrow(_stmt, "reminderNote")
        val _columnIndexOfRecurrence: Int = getColumnIndexOrThrow(_stmt, "recurrence")
        val _columnIndexOfParticipants: Int = getColumnIndexOrThrow(_stmt, "participants")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _result: MutableList<AgendaEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AgendaEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpTimeStart: String
          _tmpTimeStart = _stmt.getText(_columnIndexOfTimeStart)
          val _tmpTimeEnd: String
          _tmpTimeEnd = _stmt.getText(_columnIndexOfTimeEnd)
          val _tmpLocationOrLink: String?
          if (_stmt.isNull(_columnIndexOfLocationOrLink)) {
            _tmpLocationOrLink = null
          } else {
            _tmpLocationOrLink = _stmt.getText(_columnIndexOfLocationOrLink)
          }
          val _tmpIsOnline: Boolean
          val _tmp: Int
          // isOnline, isCompleted, isBill, isBillPaid and isUrgent are decoded the same way: any
          // non-zero value means true.
          _tmp = _stmt.getLong(_columnIndexOfIsOnline).toInt()
          _tmpIsOnline = _tmp != 0
          val _tmpSourceBadge: String?
          if (_stmt.isNull(_columnIndexOfSourceBadge)) {
            _tmpSourceBadge = null
          } else {
            _tmpSourceBadge = _stmt.getText(_columnIndexOfSourceBadge)
          }
          val _tmpIsCompleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsCompleted).toInt()
          _tmpIsCompleted = _tmp_1 != 0
          val _tmpIsBill: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsBill).toInt()
          _tmpIsBill = _tmp_2 != 0
          val _tmpBillAmount: Long?
          if (_stmt.isNull(_columnIndexOfBillAmount)) {
            _tmpBillAmount = null
          } else {
            _tmpBillAmount = _stmt.getLong(_columnIndexOfBillAmount)
          }
          val _tmpBillIdCustomer: String?
          if (_stmt.isNull(_columnIndexOfBillIdCustomer)) {
            _tmpBillIdCustomer = null
          } else {
            _tmpBillIdCustomer = _stmt.getText(_columnIndexOfBillIdCustomer)
          }
          val _tmpIsBillPaid: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsBillPaid).toInt()
          _tmpIsBillPaid = _tmp_3 != 0
          val _tmpIsUrgent: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsUrgent).toInt()
          _tmpIsUrgent = _tmp_4 != 0
          val _tmpReminderNote: String
          // reminderNote is read without a null check because the adapters always bind it as text.
          _tmpReminderNote = _stmt.getText(_columnIndexOfReminderNote)
          val _tmpRecurrence: String?
          if (_stmt.isNull(_columnIndexOfRecurrence)) {
            _tmpRecurrence = null
          } else {
            _tmpRecurrence = _stmt.getText(_columnIndexOfRecurrence)
          }
          val _tmpParticipants: String?
          if (_stmt.isNull(_columnIndexOfParticipants)) {
            _tmpParticipants = null
          } else {
            _tmpParticipants = _stmt.getText(_columnIndexOfParticipants)
          }
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          // Positional arguments follow AgendaEntity's constructor order, which is the same
          // 19-column order used by both adapters.
          _item = AgendaEntity(_tmpId,_tmpTitle,_tmpCategory,_tmpDate,_tmpTimeStart,_tmpTimeEnd,_tmpLocationOrLink,_tmpIsOnline,_tmpSourceBadge,_tmpIsCompleted,_tmpIsBill,_tmpBillAmount,_tmpBillIdCustomer,_tmpIsBillPaid,_tmpIsUrgent,_tmpReminderNote,_tmpRecurrence,_tmpParticipants,_tmpCompletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the chat history and emits again after each change to chat_messages.
   */
  public override fun getAllChatMessages(): Flow<List<ChatMessageEntity>> {
    // createdAt is an integer, so ordering is numeric and the oldest message comes first: 1000
    // sorts before 20000.
    val _sql: String = "SELECT * FROM chat_messages ORDER BY createdAt ASC"
    return createFlow(__db, false, arrayOf("chat_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIsUser: Int = getColumnIndexOrThrow(_stmt, "isUser")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfQuickActionType: Int = getColumnIndexOrThrow(_stmt, "quickActionType")
        val _columnIndexOfSuggestedPrompt: Int = getColumnIndexOrThrow(_stmt, "suggestedPrompt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ChatMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatMessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpIsUser: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsUser).toInt()
          // isUser is stored as 1/0, and any non-zero value reads as true.
          _tmpIsUser = _tmp != 0
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpTimestamp: String
          _tmpTimestamp = _stmt.getText(_columnIndexOfTimestamp)
          val _tmpQuickActionType: String?
          if (_stmt.isNull(_columnIndexOfQuickActionType)) {
            _tmpQuickActionType = null
          } else {
            _tmpQuickActionType = _stmt.getText(_columnIndexOfQuickActionType)
          }
          val _tmpSuggestedPrompt: String?
          if (_stmt.isNull(_columnIndexOfSuggestedPrompt)) {
            _tmpSuggestedPrompt = null
          } else {
            _tmpSuggestedPrompt = _stmt.getText(_columnIndexOfSuggestedPrompt)
          }
          val _tmpCreatedAt: Long
          // createdAt is non-null and is read directly as Long.
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // Positional arguments follow ChatMessageEntity's constructor order, which matches the
          // insert column list.
          _item = ChatMessageEntity(_tmpId,_tmpIsUser,_tmpText,_tmpTimestamp,_tmpQuickActionType,_tmpSuggestedPrompt,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every field shown maps directly to text or integer storage
     * without a converter class.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
