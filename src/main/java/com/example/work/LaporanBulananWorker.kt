/*
 * Background worker that runs the automatic monthly-report check and always reports success,
 * whatever that check does.
 */
package com.example.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Pemicu otomatis laporan bulanan; kegagalan diabaikan. */
class LaporanBulananWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Any thrown exception is swallowed here, so a failed check never leads to a retry.
        runCatching { LaporanBulanan.buatOtomatisBilaPerlu(applicationContext) }
        return Result.success()
    }
}
