package com.example

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.example.data.ai.AiProxy
import com.example.data.db.AppDatabase
import com.example.data.db.TransactionEntity
import com.example.model.TransactionItem
import com.example.model.TransactionSource
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric, its host here (the README's start command):
 * `mvn -B -q test -Dtest=AppStart`. It launches MainActivity, lets it settle, writes the screen to
 * target/aturai-start.png and prints the texts on it. The app's own files (Room database and
 * preferences) are kept in target/app-data between starts, as a device keeps them; when there are
 * none yet, two transactions are stored in Room first, as an earlier use would have left them.
 * `-Dai.base.url=http://127.0.0.1:PORT` sets the app's AI setting to the stand-in (stubs/AiStub.java).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp", instrumentedPackages = ["sandbox.start"])
class AppStart {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val saved = File("target/app-data")

    private fun settle() = repeat(30) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(100)
    }

    private fun texts(node: SemanticsNode, out: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
        node.children.forEach { texts(it, out) }
    }

    private fun composeRoot(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun start() {
        if (saved.isDirectory) saved.copyRecursively(app.dataDir, overwrite = true)
        else runBlocking {
            val hariIni = SimpleDateFormat("dd MMM yyyy", Locale("id", "ID")).format(Date())
            AppDatabase.getDatabase(app).appDao().insertTransactions(listOf(
                TransactionItem("mulai-1", "Gaji Bulanan", "Kantor", 8_500_000, false, hariIni, "08:00", "BCA", "Pemasukan", TransactionSource.MANUAL, "Manual"),
                TransactionItem("mulai-2", "Makan Siang", "Warung", 45_000, true, hariIni, "12:30", "Tunai", "Makanan & Minuman", TransactionSource.MANUAL, "Manual")
            ).map { TransactionEntity.fromModel(it) })
        }
        System.getProperty("ai.base.url")?.let {
            app.getSharedPreferences("aturai_prefs", Context.MODE_PRIVATE).edit().putString(AiProxy.PREF_BASE_URL, it).commit()
        }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/aturai-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val onScreen = mutableListOf<String>()
        composeRoot(root)?.let { texts(it.semanticsOwner.unmergedRootSemanticsNode, onScreen) }
        println("AturAI started; screen written to target/aturai-start.png. Texts on it:")
        onScreen.forEach { println("  $it") }

        AppDatabase.getDatabase(app).close()
        saved.deleteRecursively()
        app.dataDir.copyRecursively(saved, overwrite = true)
    }
}
