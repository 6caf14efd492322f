/*
 * Defines the Room database holding the three entity tables at schema version 2 and hands out one
 * shared instance per process. getDatabase builds it lazily with double-checked locking on the
 * companion object and passes the application context, so no Activity is kept alive. An upgrade
 * from version 1 runs MIGRATION_1_2; any other missing migration path drops and recreates all
 * tables, and their data is lost.
 */
package com.example.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        AgendaEntity::class,
        TransactionEntity::class,
        ChatMessageEntity::class
    ],
    version = 2,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun appDao(): AppDao

    companion object {
        /**
         * Volatile makes an instance written by one thread visible to threads that read it outside
         * the lock.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing rows get NULL for completedAt, matching the nullable field in
                // AgendaEntity.
                db.execSQL("ALTER TABLE agendas ADD COLUMN completedAt INTEGER DEFAULT NULL")
            }
        }

        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checks again inside the lock so a thread that was waiting does not build a
                // second database.
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "aturai_database"
                )
                    .addMigrations(MIGRATION_1_2)
                    .fallbackToDestructiveMigration(dropAllTables = true)
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
