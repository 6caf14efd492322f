/*
 * Tests ProfileScreen against the shared repository: the profile dialog, adding and removing an
 * account, setting a PIN that PinLockScreen then asks for, backup export and import through
 * document pickers, and keyword blocking. The first setUp in the sandbox seeds a database row,
 * starts initDatabase and waits until that row shows up, so tests begin only after the load is
 * done. Every test then resets local data and clears the PIN. A custom ActivityResultRegistryOwner
 * stands in for the pickers, and Robolectric's shadow content resolver maps the picked URIs to
 * in-memory streams.
 */
package com.example.ui.screens

import android.app.Application
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.example.data.AppDataRepository
import com.example.data.db.AppDatabase
import com.example.data.db.TransactionEntity
import com.example.data.eventually
import com.example.model.TransactionItem
import com.example.model.TransactionSource
import com.example.ui.composeRules
import com.example.ui.theme.AturAITheme
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["sandbox.profile"])
class ProfileScreenTest {
    /**
     * A companion flag so the database start-up in setUp runs once per sandbox and is not repeated
     * for each test instance.
     */
    companion object {
        var started = false
    }

    private val compose = createComposeRule()

    @get:Rule
    val rules = composeRules(compose)

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val repository = AppDataRepository.getInstance()

    // Stands in for the system document pickers: every launch answers with [picked].
    private var picked: Uri? = null
    /**
     * dispatchResult hands picked straight back as the result, bypassing intent parsing, and
     * picked is read at launch time, so a test sets it before clicking.
     */
    private val pickers = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, picked)
            }
        }
    }

    @Before
    fun setUp() {
        if (!started) {
            started = true
            // A stored row tells when initDatabase's background load has finished.
            runBlocking {
                AppDatabase.getDatabase(context).appDao().insertTransaction(
                    TransactionEntity.fromModel(TransactionItem("t0", "x", "", 1, true, "", "", "", "", TransactionSource.MANUAL, "")),
                )
            }
            repository.initDatabase(context)
            // Waits until the seeded row appears in the repository's transactions, the sign that
            // the load started above has finished.
            eventually({ repository.transactions.value }) { it.isNotEmpty() }
        }
        repository.resetAllLocalData(true)
        // Clears any PIN an earlier test saved, so isPinSet starts false.
        repository.clearAppPin(context)
    }

    private fun showProfile() {
        compose.setContent {
            // With the fake owner provided, any launcher ProfileScreen registers goes to this
            // registry, not to a real activity.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides pickers) {
                AturAITheme { ProfileScreen(repository, onOpenFinance = {}, onOpenAgenda = {}, onLock = {}) }
            }
        }
    }

    @Test
    fun savingTheProfileDialogStoresTheName() {
        showProfile()
        compose.onNodeWithContentDescription("Edit Profil").performClick()
        compose.onNodeWithText("Nama Lengkap").performTextInput("Sari Dewi")
        compose.onNodeWithText("Nomor HP / WhatsApp").performTextInput("0812 1111 2222")
        compose.onNodeWithText("Simpan").performClick()

        // Saving must update both repository values, and the new name must then show on the
        // screen.
        assertEquals("Sari Dewi", repository.userName.value)
        assertEquals("0812 1111 2222", repository.userPhone.value)
        compose.onNodeWithText("Sari Dewi").assertIsDisplayed()
    }

    @Test
    fun anAccountIsAddedThenRemoved() {
        showProfile()
        compose.onNodeWithText("Kelola Sumber Dana").performScrollTo().performClick()
        // The type is chosen before the name; it is stored as the string E_WALLET.
        compose.onNodeWithText("E-Wallet").performClick()
        compose.onNodeWithText("Nama Bank / E-Wallet").performTextInput("DANA")
        compose.onNodeWithText("Tambah Sumber Dana").performClick()
        // Mapping to pairs checks the name, the type and that exactly one account exists.
        assertEquals(listOf("DANA" to "E_WALLET"), repository.accounts.value.map { it.name to it.type })

        // Only one account exists, so this is the only node with the Hapus description.
        compose.onNodeWithContentDescription("Hapus").performClick()
        assertTrue(repository.accounts.value.isEmpty())
    }

    @Test
    fun aPinSetHereIsAskedForByTheLockScreen() {
        var verified = false
        compose.setContent {
            AturAITheme {
                // Flipped by ProfileScreen's onLock, which swaps in PinLockScreen within the same
                // composition, the way the app locks.
                var locked by remember { mutableStateOf(false) }
                if (locked) {
                    PinLockScreen(repository, onVerified = { verified = true })
                } else {
                    ProfileScreen(repository, onOpenFinance = {}, onOpenAgenda = {}, onLock = { locked = true })
                }
            }
        }
        compose.onNodeWithText("Atur PIN Aplikasi").performScrollTo().performClick()
        compose.onNodeWithText("PIN baru").performTextInput("2468")
        // The confirmation differs from the new PIN, so an error shows and no PIN is stored.
        compose.onNodeWithText("Ulangi PIN").performTextInput("2460")
        compose.onNodeWithText("Simpan PIN").performClick()
        compose.onNodeWithText("PIN tidak sama").assertIsDisplayed()
        assertFalse(repository.isPinSet)

        // Replacement, not input, so the field holds exactly 2468 instead of 24602468.
        compose.onNodeWithText("Ulangi PIN").performTextReplacement("2468")
        compose.onNodeWithText("Simpan PIN").performClick()
        assertTrue(repository.isPinSet)

        compose.onNodeWithText("Kunci Aplikasi Sekarang").performScrollTo().performClick()
        // A wrong PIN is rejected and onVerified is not called.
        compose.onNodeWithText("PIN").performTextInput("1357")
        compose.onNodeWithText("Buka Kunci").performClick()
        compose.onNodeWithText("PIN salah, coba lagi").assertIsDisplayed()
        assertFalse(verified)

        // The wrong entry was cleared, so this is the whole PIN.
        compose.onNodeWithText("PIN").performTextInput("2468")
        compose.onNodeWithText("Buka Kunci").performClick()
        assertTrue(verified)
    }

    @Test
    fun exportThenImportRestoresADeletedTransactionAndABadFileIsRefused() {
        showProfile()
        // One 25,000 expense, added after the screen is shown.
        repository.addTransaction("Makan Siang", "Warung", 25_000L, true, "Tunai", "Makanan & Minuman", TransactionSource.MANUAL, "Manual")
        val tx = repository.transactions.value.single()

        // The picked documents are content URIs served by the test's content resolver.
        val resolver = shadowOf(context.contentResolver)
        // Export writes into this buffer, and the supplier reads the buffer each time the URI is
        // opened, so the import sees what the export wrote.
        val backup = ByteArrayOutputStream()
        // The same URI serves both pickers, so export and import meet on one in-memory document.
        picked = Uri.parse("content://dokumen/cadangan.json")
        resolver.registerOutputStream(picked, backup)
        resolver.registerInputStreamSupplier(picked) { ByteArrayInputStream(backup.toByteArray()) }
        compose.onNodeWithText("Ekspor Data").performScrollTo().performClick()
        compose.onNodeWithText("Data berhasil diekspor").assertIsDisplayed()
        compose.onNodeWithText("OK").performClick()
        // Deleted between export and import, so only a restore can bring it back.
        repository.deleteTransaction(tx.id)
        assertTrue(repository.transactions.value.isEmpty())

        compose.onNodeWithText("Impor Data").performScrollTo().performClick()
        // The restored list must equal the item captured before export, and the expense total is
        // counted again from it.
        assertEquals(listOf(tx), repository.transactions.value)
        assertEquals(25_000L, repository.expense.value)
        compose.onNodeWithText("Data berhasil dipulihkan").assertIsDisplayed()
        compose.onNodeWithText("OK").performClick()

        // A second URI holds text that is no backup: import must show an error and leave the
        // restored data as it is.
        picked = Uri.parse("content://dokumen/bukan.json")
        resolver.registerInputStream(picked, ByteArrayInputStream("bukan cadangan".toByteArray()))
        compose.onNodeWithText("Impor Data").performScrollTo().performClick()
        compose.onNodeWithText("Berkas cadangan tidak valid").assertIsDisplayed()
        assertEquals(listOf(tx), repository.transactions.value)
    }

    @Test
    fun aKeywordAddedHereBlocksMatchingNotificationsUntilRemoved() {
        showProfile()
        // Typed with a capital P; the PROMO check below shows the keyword is matched inside the
        // text regardless of case.
        compose.onNodeWithText("e.g. promo, iklan, grup abc").performScrollTo().performTextInput("Promo")
        compose.onNodeWithText("Tambah").performScrollTo().performClick()
        assertTrue(repository.isBlocked("com.toko", "PROMO kilat hari ini"))
        // Text from the same package without the keyword is not blocked, so this blocking goes by
        // keyword, not by app.
        assertFalse(repository.isBlocked("com.toko", "Transfer masuk Rp50.000"))

        // The delete button's description carries the keyword; after it the same text is no longer
        // blocked.
        compose.onNodeWithContentDescription("Hapus Promo").performScrollTo().performClick()
        assertFalse(repository.isBlocked("com.toko", "PROMO kilat hari ini"))
    }
}
