package com.example.data

import com.example.data.db.AppDatabase

suspend fun AppDataRepository.deleteAgendasById(idsToDelete: Set<String>, db: AppDatabase) {
        // Deletes one id per DAO call, so an empty set does nothing.
        idsToDelete.forEach { dao(db).deleteAgendaById(it) }
    }
