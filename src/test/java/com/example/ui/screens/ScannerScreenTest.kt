/*
 * Runs three flows end to end: a spoken phrase becomes a voice expense, a gallery receipt becomes
 * a pending notification log, and an agenda-mode camera capture becomes an agenda. setUp writes
 * the server's port into the AiProxy base-URL preference, starts the repository once per sandbox,
 * calls initDatabase again for each test and resets data. Each test instance builds its own server
 * on a free port, and tearDown stops it. Every AI reply wraps the current answer string in a
 * candidates, content, parts, text JSON body.
 */
package com.example.ui.screens

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.example.data.AppDataRepository
import com.example.data.ai.AiProxy
import com.example.data.db.AppDatabase
import com.example.data.db.ChatMessageEntity
import com.example.data.eventually
import com.example.model.TransactionSource
import com.example.ui.components.FloatingVoiceAssistantBar
import com.example.ui.composeRules
import com.example.ui.theme.AturAITheme
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.nio.ByteBuffer

/**
 * The scanner and the voice bar through their own code, with the AI answered by a server started
 * here (reached through the ai_base_url setting) and speech delivered by Robolectric's recognizer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp", instrumentedPackages = ["sandbox.scanner"])
class ScannerScreenTest {
    /**
     * A companion flag so the one-time repository start in setUp runs once per sandbox, not for
     * each test instance.
     */
    companion object {
        var started = false
    }

    private val compose = createComposeRule()

    @get:Rule
    val rules = composeRules(compose)

    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val repo = AppDataRepository.getInstance()
    /**
     * Text placed in the server's reply; tests that expect an AI result set it before acting, and
     * the voice test leaves it empty.
     */
    private var answer = ""
    /**
     * Port 0 lets the system pick a free port, read back later through server.address.port; a
     * backlog of 0 uses the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The request body is read fully before replying; the response length is sent in the
        // headers before the body is written.
        createContext("/") { ex ->
            ex.requestBody.readBytes()
            val out = JSONObject().put("candidates", JSONArray().put(JSONObject().put("content", JSONObject()
                .put("parts", JSONArray().put(JSONObject().put("text", answer)))))).toString().toByteArray()
            ex.sendResponseHeaders(200, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        start()
    }

    @Before
    fun setUp() {
        // commit() writes at once, so the base URL is in place before initDatabase and the screen
        // run.
        ctx.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE).edit()
            .putString(AiProxy.PREF_BASE_URL, "http://127.0.0.1:${server.address.port}").commit()
        if (!started) {
            // The repository starts once in this sandbox; a stored message tells when its load is done.
            started = true
            // A stored chat message marks the end of the load: the wait below ends once
            // chatMessages is no longer empty.
            runBlocking { AppDatabase.getDatabase(ctx).appDao().insertChatMessage(ChatMessageEntity("c0", true, "x", "", null, null, 0L)) }
            repo.initDatabase(ctx)
            eventually({ repo.chatMessages.value }) { it.isNotEmpty() }
        }
        // initDatabase hands this test's context to AiProxy.
        repo.initDatabase(ctx)
        repo.resetAllLocalData(true)
    }

    @After
    fun tearDown() = server.stop(0)

    /**
     * A 40×30 bitmap compressed at quality 90 gives real JPEG bytes, used for the gallery file and
     * the fake camera plane.
     */
    private fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    @Test
    fun spokenPhraseIsRecordedAsAVoiceExpenseAndReported() {
        // Recording permission is granted so the bar can start listening.
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A recognition service must be installed for SpeechRecognizer.isRecognitionAvailable.
        val service = ComponentName("com.google.android.tts", "com.google.android.tts.Recognizer")
        shadowOf(ctx.packageManager).addServiceIfNotPresent(service)
        shadowOf(ctx.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        var message: String? = null
        // Set to false by onDismiss; removing the bar from composition is what should destroy the
        // recognizer.
        val shown = mutableStateOf(true)
        compose.setContent {
            AturAITheme {
                if (shown.value) FloatingVoiceAssistantBar(repo, onDismiss = { shown.value = false }, onShowMessage = { message = it })
            }
        }
        // Lets the bar create its recognizer and start listening before the latest recognizer is
        // fetched.
        compose.waitForIdle()

        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        // The bar asks for Indonesian recognition through the language extra.
        assertEquals("id-ID", shadowOf(recognizer).lastRecognizerIntent.getStringExtra("android.speech.extra.LANGUAGE"))
        // A partial result must show on the bar right away, before any final result.
        shadowOf(recognizer).triggerOnPartialResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("beli kopi"))
        })
        compose.onNodeWithText("beli kopi").assertExists()
        // The final phrase must become one 25,000 expense tagged AI_VOICE; the wait ends, at most
        // after 5 seconds, once onShowMessage delivers a text.
        shadowOf(recognizer).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("beli kopi 25 ribu"))
        })
        compose.waitUntil(5_000) { message != null }

        val tx = repo.transactions.value.single()
        assertEquals(listOf(25_000L, true, TransactionSource.AI_VOICE), listOf(tx.amount, tx.isExpense, tx.inputSource))
        assertEquals(25_000L, repo.expense.value)
        assertTrue(message!!, message!!.contains("Rp25.000"))
        // The bar is dismissed, and leaving the screen destroys the recognizer.
        compose.waitForIdle()
        assertTrue(!shown.value && shadowOf(recognizer).isDestroyed)
    }

    @Test
    fun galleryImageIsQueuedForReview() {
        // The AI reply for the receipt: a 22,500 expense at Indomaret in Belanja.
        answer = """{"title":"Indomaret","amount":22500,"category":"Belanja","itemCount":3,"isExpense":true,"paymentMethod":"Tunai"}"""
        var closed = false
        val image = File(ctx.cacheDir, "struk.jpg").apply { writeBytes(jpeg()) }
        // The camera permission is refused (there is no camera here); the gallery returns the image.
        val owner = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(
                    requestCode: Int,
                    contract: ActivityResultContract<I, O>,
                    input: I,
                    options: ActivityOptionsCompat?
                ) {
                    // GetContent receives the file URI; every other contract receives false as its
                    // result.
                    dispatchResult(requestCode, if (contract is ActivityResultContracts.GetContent) Uri.fromFile(image) else false)
                }
            }
        }
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
                AturAITheme { ScannerScreen(repo, isScanner = false, onBack = { closed = true }) }
            }
        }
        compose.onNodeWithText("Galeri").performClick()
        // The screen closes itself after its toast.
        compose.waitUntil(10_000) { closed }

        // A gallery receipt is not booked directly: it becomes one log under the package
        // scan.gambar with status MENUNGGU, and no transaction is added.
        val log = repo.notificationLogs.value.single()
        assertEquals(listOf("scan.gambar", "MENUNGGU", "Indomaret", "Belanja"), listOf(log.packageName, log.status, log.merchant, log.category))
        assertEquals(22_500L, log.amount)
        assertTrue(repo.transactions.value.isEmpty())
    }

    /**
     * Calls ScanCaptureCallback directly with a fake ImageProxy, so no camera or composition is
     * needed; the AI reply describes a meeting.
     */
    @Test
    fun agendaModeCaptureCreatesAnAgendaAndClosesTheImage() = runBlocking {
        answer = """{"title":"Rapat Tim","date":"2026-12-20","timeStart":"10:00","timeEnd":"11:00","location":"Ruang 3","category":"Rapat","note":""}"""
        val bytes = jpeg()
        var imageClosed = false
        // A dynamic proxy: getBuffer returns the wrapped JPEG bytes, and any other method answers
        // 0.
        val plane = Proxy.newProxyInstance(ImageProxy::class.java.classLoader, arrayOf(ImageProxy.PlaneProxy::class.java)) { _, m, _ ->
            if (m.name == "getBuffer") ByteBuffer.wrap(bytes) else 0
        } as ImageProxy.PlaneProxy
        // A JPEG capture as CameraX hands it to ScanCaptureCallback.
        val image = Proxy.newProxyInstance(ImageProxy::class.java.classLoader, arrayOf(ImageProxy::class.java)) { _, m, _ ->
            when (m.name) {
                "getPlanes" -> arrayOf(plane)
                "close" -> { imageClosed = true; null }
                else -> 40
            }
        } as ImageProxy
        // Starts true as if a capture were under way; the callback must set it back to false.
        val processing = mutableStateOf(true)
        var screenClosed = false
        // coroutineScope returns once processScannedImage's work, toast delay included, is done.
        coroutineScope {
            // Runs in agenda mode with the screenClosed lambda as the close action; the other
            // state holders start empty or false.
            ScanCaptureCallback(processing, mutableStateOf(emptyList()), this, true, repo, { screenClosed = true }, mutableStateOf(false), mutableStateOf(""))
                .onCaptureSuccess(image)
        }

        val agenda = repo.agendas.value.single()
        // Every agenda field comes from the AI reply, with location mapped to locationOrLink.
        assertEquals(listOf("Rapat Tim", "2026-12-20", "10:00", "11:00", "Ruang 3"), listOf(agenda.title, agenda.date, agenda.timeStart, agenda.timeEnd, agenda.locationOrLink))
        // The callback must close the image and the screen, end processing, and add no
        // transaction.
        assertTrue(imageClosed && screenClosed)
        assertEquals(false, processing.value)
        assertTrue(repo.transactions.value.isEmpty())
    }
}
