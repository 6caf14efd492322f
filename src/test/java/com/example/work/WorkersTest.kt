package com.example.work

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.example.data.AppDataRepository
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Each test has a sandbox of its own (its instrumented package names no class): the repository is process-wide. */
@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    @Config(instrumentedPackages = ["sandbox.worker.digest"])
    fun digestWorkerSavesTheDigestAndPostsItsNotification() {
        val worker = TestListenableWorkerBuilder<AiDigestWorker>(context)
            .setInputData(workDataOf("slot" to "INTERVAL")).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })

        val insight = AppDataRepository.getInstance().insights.value
        assertEquals("Ringkasan AturAI", insight.title)
        assertTrue(insight.bulletPoints.isNotEmpty())
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf("ai_digest"), posted.map { it.channelId })
        assertEquals("Ringkasan AturAI", posted.single().extras.getString("android.title"))
    }

    @Test
    @Config(instrumentedPackages = ["sandbox.worker.report"])
    fun monthlyReportWorkerBuildsLastMonthOnce() {
        val lalu = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, -1) }
        val kunci = String.format("%04d-%02d", lalu.get(Calendar.YEAR), lalu.get(Calendar.MONTH) + 1)
        val worker = TestListenableWorkerBuilder<LaporanBulananWorker>(context).build()
        runBlocking { worker.doWork() }
        val laporan = LaporanBulanan.daftar(context)
        assertEquals(listOf(kunci), laporan.map { it.kunci })

        runBlocking { TestListenableWorkerBuilder<LaporanBulananWorker>(context).build().doWork() }
        assertEquals(laporan.single().dibuat, LaporanBulanan.daftar(context).single().dibuat)
    }
}
