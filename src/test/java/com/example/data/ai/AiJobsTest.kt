/*
 * Runs each AI feature through the app's own code against an HttpServer on loopback. setUp points
 * the ai_base_url setting at the server under a /gw base path and stores a key. Each request is
 * recorded in hits and answered with a Gemini-shaped body that wraps answer(prompt), or with an
 * error body when status is not 200. The repository is started once per sandbox; each test then
 * sets answer or status, calls one feature, and checks the recorded request and the state it
 * produced.
 */
package com.example.data.ai

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.example.data.AppDataRepository
import com.example.data.ReceiptScan
import com.example.data.db.AppDatabase
import com.example.data.db.ChatMessageEntity
import com.example.data.eventually
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections

/**
 * Each AI job through the app's own code, against a server started here and reached through the
 * ai_base_url setting (AiProxy), as the stand-in in stubs/ would be.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["sandbox.ai"])
class AiJobsTest {
    companion object {
        /**
         * Survives between tests because the companion lives as long as this sandbox's class
         * loader.
         */
        var started = false
    }

    private class Hit(val path: String, val key: String?, val body: JSONObject)

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val prefs = ctx.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE)
    /**
     * Synchronized because the handler adds hits on the server's thread while the test reads them.
     */
    private val hits: MutableList<Hit> = Collections.synchronizedList(mutableListOf())
    private var status = 200
    /**
     * Per-test knobs the handler reads on every request; the default answer is an empty text.
     */
    private var answer: (String) -> String = { "" }
    /**
     * Port 0 lets the system pick a free port, which setUp reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The setting carries a base path, so a request only lands here when it is prefixed.
        createContext("/gw/") { ex ->
            val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            hits += Hit(ex.requestURI.path, ex.requestHeaders.getFirst("x-goog-api-key"), body)
            // The prompt is taken from the first part of the first content, so a request of any
            // other shape makes the handler throw.
            val prompt = body.getJSONArray("contents").getJSONObject(0).getJSONArray("parts").getJSONObject(0).getString("text")
            val out = (if (status == 200) gemini(answer(prompt)) else """{"error":{"message":"boom"}}""").toByteArray()
            // The response length is sent ahead of the body, so the client reads a fixed-length
            // reply.
            ex.sendResponseHeaders(status, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        start()
    }
    private lateinit var repo: AppDataRepository

    /**
     * Wraps text as candidates[0].content.parts[0].text, the shape the app reads from a
     * generateContent reply.
     */
    private fun gemini(text: String) = JSONObject().put("candidates", JSONArray().put(JSONObject()
        .put("content", JSONObject().put("parts", JSONArray().put(JSONObject().put("text", text)))))).toString()

    @Before
    fun setUp() {
        prefs.edit().putString(AiProxy.PREF_BASE_URL, "http://127.0.0.1:${server.address.port}/gw")
            .putString("gemini_api_key", "kunci-uji").commit()
        repo = AppDataRepository.getInstance()
        if (!started) {
            // The repository starts once in this sandbox; a stored message tells when its load is done.
            started = true
            // This message is only there so the wait below has something to see once the load is
            // done.
            runBlocking { AppDatabase.getDatabase(ctx).appDao().insertChatMessage(ChatMessageEntity("c0", true, "x", "", null, null, 0L)) }
            repo.initDatabase(ctx)
            eventually({ repo.chatMessages.value }) { it.isNotEmpty() }
        }
        // Every entry point calls initDatabase, which hands this test's context to AiProxy.
        repo.initDatabase(ctx)
    }

    @After
    fun tearDown() = server.stop(0)

    private fun image(): Uri {
        val f = File(ctx.cacheDir, "foto.jpg")
        // A blank 40×30 JPEG is enough, because the server's scripted answer decides the result.
        f.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(f)
    }

    /** MainActivity's shared-text path: parseNotificationText, then enqueuePending as it calls it. */
    private suspend fun shareText(shared: String) {
        val parsed = GeminiApiService.getInstance().parseNotificationText("Dibagikan", shared, "")
        // Only a positive amount is queued; text with no amount is dropped.
        if (parsed.amount > 0L) {
            repo.enqueuePending(
                packageName = "bagikan.teks",
                appName = "Teks Dibagikan",
                title = parsed.merchant.ifBlank { "Teks dibagikan" },
                text = shared.take(500),
                kind = if (parsed.isExpense) "PENGELUARAN" else "PEMASUKAN",
                amount = parsed.amount,
                category = parsed.category,
                merchant = parsed.merchant,
                account = parsed.account
            )
        }
    }

    @Test
    fun sharedTextIsReadByTheAiAndQueuedForReview() = runBlocking {
        answer = { """{"merchant":"Budi Santoso","amount":150000,"category":"Transfer","isExpense":true}""" }
        shareText("Transfer Rp 150.000 ke Budi")
        val hit = hits.single()
        // With a key stored, the request goes under the /gw base path to a :generateContent route
        // and carries the key in x-goog-api-key.
        assertTrue(hit.path, hit.path.startsWith("/gw/") && hit.path.endsWith(":generateContent"))
        assertEquals("kunci-uji", hit.key)
        assertTrue(hit.body.toString().contains("Transfer Rp 150.000 ke Budi"))
        val log = repo.notificationLogs.value.first()
        // The queued log takes its merchant and category from the AI's answer and waits for review
        // as MENUNGGU.
        assertEquals(listOf("bagikan.teks", "MENUNGGU", "Budi Santoso", "Transfer"), listOf(log.packageName, log.status, log.merchant, log.category))
        assertEquals(150000L, log.amount)
    }

    @Test
    fun receiptImageBecomesAPendingLog() = runBlocking {
        answer = { """{"title":"Indomaret","amount":"Rp22.500","category":"Belanja","itemCount":3,"isExpense":true,"paymentMethod":"Tunai","date":"12 Mei 2025","time":"19:42"}""" }
        // The image goes in the request as inline_data. The amount in the answer is the text
        // "Rp22.500", which becomes the number 22,500.
        assertTrue(ReceiptScan.scanToPending(ctx, image(), repo))
        assertTrue(hits.single().body.toString().contains("inline_data"))
        val log = repo.notificationLogs.value.first()
        assertEquals(listOf("scan.gambar", "Indomaret", "Belanja", "19:42"), listOf(log.packageName, log.merchant, log.category, log.time))
        assertEquals(22500L, log.amount)
    }

    @Test
    fun invitationImageBecomesAnAgenda() = runBlocking {
        answer = { """{"title":"Resepsi Rina","date":"2026-12-20","timeStart":"11:00","timeEnd":"13:00","location":"Gedung Serbaguna","category":"Acara","note":""}""" }
        assertTrue(ReceiptScan.scanAgenda(ctx, image(), repo))
        val agenda = repo.agendas.value.first { it.title == "Resepsi Rina" }
        assertEquals("2026-12-20", agenda.date)
        assertEquals("11:00", agenda.timeStart)
        assertEquals("Gedung Serbaguna", agenda.locationOrLink)
    }

    @Test
    fun chatReplyIsAppendedAndStoredInRoom() = runBlocking {
        // The reply echoes whatever follows the last "User: ", so the check shows the new message
        // is the last turn in the prompt.
        answer = { p -> "Balasan untuk: " + p.substringAfterLast("User: ") }
        repo.sendChatMessage("sisa budget berapa?")
        val reply = "Balasan untuk: sisa budget berapa?"
        assertEquals(reply, eventually({ repo.chatMessages.value }) { it.last().text == reply }.last().text)
        val stored = eventually({ AppDatabase.getDatabase(ctx).appDao().getAllChatMessages().first() }) { rows -> rows.any { it.text == reply } }
        assertTrue(stored.any { it.text == reply && !it.isUser })
    }

    @Test
    fun insightIsRefreshedFromTheAi() = runBlocking {
        // The answer comes inside a json code fence. The point with empty text is dropped, and the
        // remaining point's tag is returned in parentheses.
        answer = { """```json
{"title":"Belanja naik","points":[{"text":"Belanja Rp800.000","tag":"Keuangan"},{"text":"","tag":"x"}]}
```""" }
        // Without the user's key, generateText goes to the proxy address.
        prefs.edit().remove("gemini_api_key").commit()
        assertTrue(repo.refreshAiInsight())
        // Without a key, a single request goes to the proxy route under the base path instead of a
        // :generateContent route.
        assertEquals("/gw/api/aturai/gemini", hits.single().path)
        val ins = repo.insights.value
        assertEquals("Belanja naik", ins.title)
        assertEquals(listOf("Belanja Rp800.000" to "(Keuangan)"), ins.bulletPoints)
    }

    @Test
    fun withoutTheSettingOrOnServerErrorsTheLocalParsersAnswer() = runBlocking {
        val local = "Saya mengerti: \"halo\""
        // Every request in this test gets a 500 error.
        status = 500
        // A receipt text with no amount in range gets none, not a made-up one.
        assertEquals(0L, GeminiApiService.getInstance().parseReceiptText("TOKO MAJU\nTerima kasih")!!.amount)
        // The first pass runs while the setting and key are present and the server fails; the
        // second runs with both removed.
        for (step in 0..1) {
            val parsed = GeminiApiService.getInstance().parseNotificationText("Dibagikan", "Transfer Rp 150.000 ke Budi", "")
            assertEquals(150000L, parsed.amount)
            assertTrue(GeminiApiService.getInstance().generateChatReply("halo", emptyList()).startsWith(local))
            // Then with no setting and no key: nothing reaches any server.
            prefs.edit().remove(AiProxy.PREF_BASE_URL).remove("gemini_api_key").commit()
        }
        // All four hits come from calls made before the setting was removed; the second pass
        // reaches no server.
        assertEquals(4, hits.size)
        // With no setting, the local parser reads "setengah juta" as 500,000.
        assertEquals(500_000L, GeminiApiService.getInstance().parseVoiceText("bayar kos setengah juta")!!.amount)
    }
}
