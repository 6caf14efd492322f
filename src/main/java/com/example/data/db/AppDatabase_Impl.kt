/*
 * Room database implementation backing three tables: transactions, agendas and chat_messages. Room
 * calls the delegate from createOpenDelegate to create or drop the tables, hook up change tracking
 * on open, and check the live schema against the expected one. createInvalidationTracker and
 * clearAllTables name the same three tables, so a table added to the CREATE statements must also
 * be added to both. The single DAO is built lazily and handed out by appDao.
 */
package com.example.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Column
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

internal class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on the first appDao() call and then reused. The default lazy is synchronized, so
   * concurrent first calls still share one AppDao_Impl.
   */
  private val _appDao: Lazy<AppDao> = lazy {
    AppDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version. The first string must equal the identity value
    // that createAllTables writes into room_master_table, so Room can tell on later opens whether
    // the stored schema matches this one.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "a3f850c6a07a9cbfbf0a99fb492ada5e", "03da962957bf3a4c8d36e70293043f48") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Nullability here must agree with the notNull flags in onValidateSchema. For example,
        // voiceTranscript has no NOT NULL and is checked with false, while amount is NOT NULL and
        // checked with true. Boolean fields such as isExpense are stored as INTEGER.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `transactions` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `subtitle` TEXT NOT NULL, `amount` INTEGER NOT NULL, `isExpense` INTEGER NOT NULL, `date` TEXT NOT NULL, `time` TEXT NOT NULL, `account` TEXT NOT NULL, `category` TEXT NOT NULL, `inputSource` TEXT NOT NULL, `sourceBadgeText` TEXT NOT NULL, `voiceTranscript` TEXT, `isVerified` INTEGER NOT NULL, `receiptItemCount` INTEGER, `note` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `agendas` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `category` TEXT NOT NULL, `date` TEXT NOT NULL, `timeStart` TEXT NOT NULL, `timeEnd` TEXT NOT NULL, `locationOrLink` TEXT, `isOnline` INTEGER NOT NULL, `sourceBadge` TEXT, `isCompleted` INTEGER NOT NULL, `isBill` INTEGER NOT NULL, `billAmount` INTEGER, `billIdCustomer` TEXT, `isBillPaid` INTEGER NOT NULL, `isUrgent` INTEGER NOT NULL, `reminderNote` TEXT NOT NULL, `recurrence` TEXT, `participants` TEXT, `completedAt` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_messages` (`id` TEXT NOT NULL, `isUser` INTEGER NOT NULL, `text` TEXT NOT NULL, `timestamp` TEXT NOT NULL, `quickActionType` TEXT, `suggestedPrompt` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Holds the schema identity string alongside the tables so it persists with the database
        // file.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps a single row, so running this again overwrites the
        // stored identity rather than adding a second row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a3f850c6a07a9cbfbf0a99fb492ada5e')")
      }

      // Drops only the three entity tables and leaves room_master_table in place. IF EXISTS lets
      // this run on a database where some tables are absent.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `transactions`")
        connection.execSQL("DROP TABLE IF EXISTS `agendas`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_messages`")
      }

      // No seed rows are inserted when the database is first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Attaches the invalidation tracker to the connection on every open, so writes to the
      // tracked tables can notify observers.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step so FTS sync triggers do not interfere with table changes.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks transactions, then agendas, then chat_messages. For each, it builds the expected
      // TableInfo from a column map and compares it with what read() finds in the live database.
      // It returns a failed result at the first mismatch, so later tables are not checked. Column
      // arguments are name, SQL type, notNull, primary-key position, default value and origin.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsTransactions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Primary-key position 1 marks id as the only key column; every other column uses 0. If
        // the stored id column were INTEGER or nullable, the comparison below would fail.
        _columnsTransactions.put("id", Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("title", Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("subtitle", Column("subtitle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("amount", Column("amount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("isExpense", Column("isExpense", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("date", Column("date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("time", Column("time", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("account", Column("account", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("category", Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("inputSource", Column("inputSource", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("sourceBadgeText", Column("sourceBadgeText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("voiceTranscript", Column("voiceTranscript", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("isVerified", Column("isVerified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("receiptItemCount", Column("receiptItemCount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransactions.put("note", Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Left empty because the CREATE statement for this table declares no foreign keys or
        // indices.
        val _foreignKeysTransactions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTransactions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTransactions: TableInfo = TableInfo("transactions", _columnsTransactions, _foreignKeysTransactions, _indicesTransactions)
        val _existingTransactions: TableInfo = read(connection, "transactions")
        // The failure message names the table and entity class, then prints the expected and found
        // TableInfo so the differing column can be located.
        if (!_infoTransactions.equals(_existingTransactions)) {
          return ValidationResult(false, """
              |transactions(com.example.data.db.TransactionEntity).
              | Expected:
              |${_infoTransactions}
              | Found:
              |${_existingTransactions}
              """.trimMargin())
        }
        // Same check for agendas. Its nullable columns (locationOrLink, sourceBadge, billAmount,
        // billIdCustomer, recurrence, participants, completedAt) match the columns without NOT
        // NULL in its CREATE statement.
        val _columnsAgendas: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAgendas.put("id", Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgendas.put("title", Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgendas.put("category", Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgendas.put("date", Column("date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgendas.put("timeStart", Column("timeStart", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgendas.put("timeEnd", Column("timeEnd", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgendas.put("locationOrLink", Column("locationOrLink", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgendas.put("isOnline", Column("isOnline", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgendas.put("sourceBadge", Column("sourceBadge", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgendas.put("isCompleted", Column("isCompleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgendas.put("isBill", Column("isBill", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgendas.put("billAmount", Column("billAmount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgendas.put("billIdCustomer", Column("billIdCustomer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgendas.put("isBillPaid", Column("isBillPaid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgendas.put("isUrgent", Column("isUrgent", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgendas.put("reminderNote", Column("reminderNote", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgendas.put("recurrence", Column("recurrence", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgendas.put("participants", Column("participants", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgendas.put("completedAt", Column("completedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAgendas: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAgendas: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAgendas: TableInfo = TableInfo("agendas", _columnsAgendas, _foreignKeysAgendas, _indicesAgendas)
        val _existingAgendas: TableInfo = read(connection, "agendas")
        // Reached only if transactions matched.
        if (!_infoAgendas.equals(_existingAgendas)) {
          return ValidationResult(false, """
              |agendas(com.example.data.db.AgendaEntity).
              | Expected:
              |${_infoAgendas}
              | Found:
              |${_existingAgendas}
              """.trimMargin())
        }
        // Same check for chat_messages. createdAt is NOT NULL here, which fits the entity
        // supplying a current-time default.
        val _columnsChatMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChatMessages.put("id", Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("isUser", Column("isUser", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("text", Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("timestamp", Column("timestamp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("quickActionType", Column("quickActionType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("suggestedPrompt", Column("suggestedPrompt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("createdAt", Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChatMessages: TableInfo = TableInfo("chat_messages", _columnsChatMessages, _foreignKeysChatMessages, _indicesChatMessages)
        val _existingChatMessages: TableInfo = read(connection, "chat_messages")
        // Reached only if the two earlier tables matched.
        if (!_infoChatMessages.equals(_existingChatMessages)) {
          return ValidationResult(false, """
              |chat_messages(com.example.data.db.ChatMessageEntity).
              | Expected:
              |${_infoChatMessages}
              | Found:
              |${_existingChatMessages}
              """.trimMargin())
        }
        // All three tables matched, so there is no message.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Both maps are empty because no FTS shadow tables or views are declared. The three listed names
   * are the tables whose changes the tracker reports.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "transactions", "agendas", "chat_messages")
  }

  /**
   * The false argument means no foreign-key handling is needed while deleting rows. This matches
   * the empty foreign-key sets in onValidateSchema.
   */
  public override fun clearAllTables() {
    super.performClear(false, "transactions", "agendas", "chat_messages")
  }

  /**
   * Associates AppDao with the converter classes its implementation reports. Room can then check
   * that every required converter has been supplied before the DAO is used.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(AppDao::class, AppDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set because there are no auto-migration specs to supply.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns no migrations and ignores the specs map, which is expected to be empty given the
   * method above.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same lazily created instance.
   */
  public override fun appDao(): AppDao = _appDao.value
}
