/*
 * Drives MainActivity through ActivityScenario and checks its Compose screens through a compose
 * rule that attaches to the launched activity. The repository is one process-wide instance, so
 * launch re-initialises the database and wipes local data before each start. tearDown closes the
 * activity and clears any PIN, so one test's state does not carry into the next. The tests cover
 * tab navigation, back handling, the PIN lock, and shared text or images landing in the queue with
 * status "MENUNGGU". The image test serves canned AI replies from a local HTTP server.
 */
package com.example

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.AppDataRepository
import com.example.data.ai.AiProxy
import com.example.data.eventually
import com.example.ui.shows
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * MainActivity and AturAIApp as the app starts them. The class has a sandbox of its own (its
 * instrumented package names no class): the repository is process-wide.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp", instrumentedPackages = ["sandbox.main"])
class MainActivityTest {
    /**
     * The empty rule opens no activity itself; the activity comes from ActivityScenario, and the
     * rule then waits on and queries the activity's composition.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Shared with the app under test, so anything a test stores here stays visible until it is
     * reset or cleared.
     */
    private val repository = AppDataRepository.getInstance()
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * The database is set up before resetAllLocalData, so each launch starts from wiped data
     * regardless of earlier tests.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) {
        repository.initDatabase(app)
        repository.resetAllLocalData(true)
        scenario = ActivityScenario.launch(intent)
        compose.waitForIdle()
    }

    private fun back() {
        // Sends back through the activity's dispatcher on its own thread; it needs a prior launch,
        // or the !! throws.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    @After
    fun tearDown() {
        scenario?.close()
        // The PIN test stores a PIN in the shared repository; clearing it here keeps later
        // launches from opening on the lock screen.
        repository.clearAppPin(app)
    }

    @Test
    fun startsOnHomeAndEachBottomTabOpensItsScreen() {
        launch()
        compose.shows("AturAI")
        compose.shows("Catat Transaksi")
        for ((tab, title, content) in listOf(
            Triple("Keuangan", "AturAI Finance", "Bulan Ini"),
            Triple("Agenda", "AturAI Executive", "Daftar Agenda"),
            Triple("Riwayat", "AturAI History", "Transaksi Baru"),
            Triple("Profil", "AturAI Account", "Kunci Aplikasi Sekarang"),
            Triple("Beranda", "AturAI", "Catat Transaksi")
        )) {
            // Tab labels can appear more than once on screen, so the first match is clicked; the
            // list ends on Beranda to check the way home.
            compose.onAllNodesWithText(tab).onFirst().performClick()
            compose.shows(title)
            compose.shows(content)
        }
    }

    @Test
    fun backClosesTheModalFirstThenReturnsToBeranda() {
        launch()
        compose.onNodeWithText("Catat Transaksi").performClick()
        compose.shows("Tambah Transaksi")
        // The first back only closes the add-transaction modal, leaving Beranda in place.
        back()
        compose.shows("Catat Transaksi")
        compose.onAllNodesWithText("Agenda").onFirst().performClick()
        compose.shows("AturAI Executive")
        back()
        compose.shows("Catat Transaksi")
        // After back from a tab, that tab's title must be gone, not merely covered.
        assertEquals(0, compose.onAllNodesWithText("AturAI Executive").fetchSemanticsNodes().size)
    }

    @Test
    fun withAPinTheAppOpensOnlyAfterTheRightPin() {
        // launch() is bypassed so the PIN is in place before the activity starts; the lock screen
        // must hide the home content until "2468" is entered.
        repository.initDatabase(app)
        repository.setAppPin(app, "2468")
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java))
        compose.shows("AturAI Terkunci")
        assertEquals(0, compose.onAllNodesWithText("Catat Transaksi").fetchSemanticsNodes().size)
        compose.onNodeWithText("PIN").performTextInput("2468")
        compose.onNodeWithText("Buka Kunci").performClick()
        compose.shows("Catat Transaksi")
    }

    @Test
    fun sharedTextWithAnAmountIsQueuedAndOpensTheAudit() {
        launch(Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Transfer Rp 150.000 ke Budi berhasil"))
        // eventually polls until the shared text has been queued; "Rp 150.000" must be read as
        // 150000.
        val pending = eventually({ repository.notificationLogs.value.filter { it.status == "MENUNGGU" } }) { it.isNotEmpty() }
        assertEquals(listOf(150_000L), pending.map { it.amount })
        compose.shows("AturAI Intelligence")
        compose.shows("Abaikan Semua")
    }

    @Test
    fun sharedImagesAreQueuedOnePerImage() {
        // An AI endpoint reached through the app's setting reads each receipt image.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Every request gets the same receipt wrapped as candidates[0].content.parts[0].text,
            // so each image yields one entry of 64000.
            createContext("/") { ex ->
                val struk = JSONObject().put("title", "Toko Buku").put("amount", 64000).put("category", "Belanja")
                    .put("isExpense", true).put("paymentMethod", "Tunai").put("date", "16 Des 2026").put("time", "10:00")
                val out = JSONObject().put("candidates", JSONArray().put(JSONObject().put("content",
                    JSONObject().put("parts", JSONArray().put(JSONObject().put("text", struk.toString())))))).toString().toByteArray()
                ex.sendResponseHeaders(200, out.size.toLong())
                ex.responseBody.use { it.write(out) }
            }
            start()
        }
        try {
            // commit() writes the base URL synchronously, before the activity reads it; port 0
            // lets the server pick a free port.
            app.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE).edit()
                .putString(AiProxy.PREF_BASE_URL, "http://127.0.0.1:${server.address.port}").commit()
            // The share intent takes an ArrayList; each image is a blank 40x30 JPEG in the cache
            // directory.
            val images = ArrayList((1..2).map { n ->
                val f = File(app.cacheDir, "struk$n.jpg")
                f.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
                Uri.fromFile(f)
            })
            launch(Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, images))
            // Waits until both images are queued.
            val pending = eventually({ repository.notificationLogs.value.filter { it.status == "MENUNGGU" } }) { it.size >= 2 }
            assertEquals(listOf(64_000L, 64_000L), pending.map { it.amount })
            compose.shows("Abaikan Semua")
        } finally {
            // Removing the setting and stopping the server keeps later tests from using this
            // endpoint.
            app.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE).edit().remove(AiProxy.PREF_BASE_URL).commit()
            server.stop(0)
        }
    }
}
