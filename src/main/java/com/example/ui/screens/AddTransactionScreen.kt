/*
 * Builds a Compose form that records one manual income or expense through AppDataRepository. Every
 * form field (type, amount, category, date, account, note) lives in remembered local state.
 * Accounts, the monthly budget target, the expense total and the transaction list come from
 * repository flows, and per-category limits come from AnggaranKategori. On each recomposition the
 * screen works out how the pending amount would change the monthly budget and the chosen
 * category's limit, and it colours two status cards from those figures. Saving with an amount
 * above zero makes one addTransaction call and then calls onBack; the small composables after the
 * screen fill its slots with fixed labels and icons.
 */
package com.example.ui.screens

import android.app.DatePickerDialog
import android.content.DialogInterface
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingDown
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material.icons.filled.DonutLarge
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.AnggaranKategori
import com.example.data.AppDataRepository
import com.example.data.DeteksiAkun
import com.example.model.AccountItem
import com.example.model.TransactionSource
import com.example.ui.components.FormModalTopBar
import com.example.ui.theme.ErrorContainer
import com.example.ui.theme.ExpenseRed
import com.example.ui.theme.PrimaryContainer
import com.example.ui.theme.PrimaryEmerald
import com.example.ui.theme.PrimaryFixed
import com.example.ui.theme.SecondaryContainer
import com.example.ui.theme.primaryEmerald

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs

/**
 * initialCategory, initialAmount and initialNote are read only inside key-less remember blocks.
 * They seed the form on first composition, and later changes to these arguments do not reach
 * fields that already exist. onOpenScanner and onBack are only invoked from click handlers, never
 * during composition.
 */
@Composable
fun AddTransactionScreen(
    repository: AppDataRepository,
    onBack: () -> Unit,
    onOpenScanner: () -> Unit,
    initialCategory: String = "Makanan & Minuman",
    initialAmount: Long = 0L,
    initialNote: String = "",
    modifier: Modifier = Modifier,
) {
    // The composition's context is needed twice: for loading category limits and as the owner of
    // the platform DatePickerDialog.
    val context = LocalContext.current
    // Each new accounts emission recomposes the screen and feeds accountOptions below. That in
    // turn can reset the selected account.
    val accounts by repository.accounts.collectAsState()
    // The form opens in expense mode. This flag decides whether the amount is subtracted in both
    // budget projections and which status texts appear.
    var isExpense by remember { mutableStateOf(true) }
    // amountState and amountTextState are kept as state objects and not only as delegated values,
    // because the objects themselves are handed to AmountChipRow. Every writer on this screen
    // updates both together so the number and the text stay in step.
    val amountState = remember { mutableLongStateOf(initialAmount) }
    var amount by amountState
    // With a positive initialAmount the field starts as its digits, so 25000 starts as "25000".
    // Zero or a negative value starts as an empty string, so the "0" placeholder shows instead.
    val amountTextState = remember { mutableStateOf(if (initialAmount > 0L) initialAmount.toString() else "") }
    var amountText by amountTextState
    // category can hold any string. Besides the eight grid labels it may be initialCategory or the
    // "Gaji / Upah" set by the income toggle.
    var category by remember { mutableStateOf(initialCategory) }
    // calendar, dateFormat and today are each built once per composition lifetime. today is
    // therefore fixed when the screen first composes and is not refreshed while the screen stays
    // open.
    val calendar = remember { Calendar.getInstance() }
    // The "id"/"ID" locale gives Indonesian month abbreviations. This pattern yields the
    // day-month-year text that ends up after ", " in date.
    val dateFormat = remember { SimpleDateFormat("dd MMM yyyy", Locale("id", "ID")) }
    val today = remember { dateFormat.format(calendar.time) }
    // date holds display text. The default starts with "Hari Ini, " and a dialog pick uses the
    // "EEE, dd MMM yyyy" pattern; after ", " both hold the "dd MMM yyyy" date that is saved.
    var date by remember { mutableStateOf("Hari Ini, $today") }
    // The dialog block further down is composed only while this flag is true. Clearing the flag
    // tears the dialog down.
    var showDatePicker by remember { mutableStateOf(false) }
    // Controls the AlertDialog account list. It is set by the two account rows and cleared by
    // Close, by dismissal or by picking an option.
    var showAccountSheet by remember { mutableStateOf(false) }

    // Akun Tunai ditambahkan di depan bila belum ada di daftar akun
    val accountOptions = remember(accounts) {
        // The match ignores case, so an account named "tunai" or "TUNAI" keeps the list unchanged.
        // In both branches accountOptions is non-empty, and that is what lets the first() calls
        // below run without throwing.
        if (accounts.any { it.name.equals("Tunai", ignoreCase = true) }) {
            accounts
        } else {
            // The synthetic cash entry is added only when no account is named Tunai. Its id
            // "acc-cash" becomes a LazyRow key later, so it must not equal the id of any real
            // account.
            listOf(AccountItem("acc-cash", "Tunai", "CASH", 0L, "Pembayaran Tunai")) + accounts
        }
    }
    // Because this state is keyed on accountOptions, any accounts emission that is not equal to
    // the previous list creates a fresh state. The selection then snaps back to the first option
    // and drops the user's earlier choice.
    val selectedAccountState = remember(accountOptions) { mutableStateOf(accountOptions.first().name) }
    var selectedAccount by selectedAccountState
    // The note serves two purposes. It becomes the saved title when non-blank, and it is also
    // passed on as the optional note.
    var note by remember { mutableStateOf(initialNote) }
    repository.balance.collectAsState()
    // A target of zero or below means no monthly budget is set (see hasBudget). The budget card
    // then shows its neutral "Belum Diatur" state.
    val budgetTarget by repository.monthlyBudgetTarget.collectAsState()
    // The repository's expense total is the starting point for both monthly budget figures below.
    val expense by repository.expense.collectAsState()

    // The account is looked up by name, so with duplicate names the first one wins. If the
    // selected name vanished from the list, the first option is used for display, while
    // selectedAccount itself still holds the old name until changed.
    val account = accountOptions.firstOrNull { it.name == selectedAccount } ?: accountOptions.first()
    val accountName = account.name
    val accountNumber = account.accountNumber
    // A real account number is shown unless it is null, blank or the literal "-". In those cases
    // the cash subtitle text is shown instead.
    val accountSubtitle =
        if (!accountNumber.isNullOrBlank() && accountNumber != "-") accountNumber else "Pembayaran Tunai"
    // CASH accounts get a fixed badge. Other accounts get the first space-separated word of their
    // name, so "Dompet Digital" becomes "Dompet".
    val accountBadge = if (account.type == "CASH") "TUNAI" else account.name.split(" ").firstOrNull() ?: "AKUN"

    // The monthly budget counts as set only with a positive target.
    val hasBudget = budgetTarget > 0L
    // remainingBudget is clamped at zero. With target 1,000,000 and expense 1,200,000 it shows 0
    // rather than -200,000.
    val remainingBudget = if (hasBudget) (budgetTarget - expense).coerceAtLeast(0L) else 0L
    // For an expense the projection subtracts the pending amount and is not clamped, so it can go
    // negative. With target 1,000,000, expense 900,000 and amount 150,000 it is -50,000. For
    // income it is simply the clamped remainingBudget.
    val remainingAfter = if (hasBudget) {
        if (isExpense) budgetTarget - expense - amount else remainingBudget
    } else {
        0L
    }
    // An overrun is flagged only for an expense with a positive amount and a negative projection.
    // The example above (-50,000) sets it and turns the budget card's background, icon and status
    // red.
    val budgetExceeded = hasBudget && isExpense && amount > 0L && remainingAfter < 0L

    // Muat batas anggaran per kategori
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once when the screen enters composition and not on
        // recomposition. It only runs again if the screen leaves and re-enters the composition.
        AnggaranKategori.muat(context)
    }
    // categoryLimits is collected from a flow, so limits that arrive after the load above still
    // recompose the card.
    val categoryLimits by AnggaranKategori.limit.collectAsState()
    val transactions by repository.transactions.collectAsState()
    // The normalised name is used both to look up the limit and to look up usage, and it is what
    // the category card's header shows. The raw category string is what gets saved.
    val budgetCategory = AnggaranKategori.normal(category)
    // A category missing from the map yields 0, which the code treats as having no limit.
    val categoryLimit = remember(categoryLimits, budgetCategory) { categoryLimits[budgetCategory] ?: 0L }
    // Monthly usage per category is recomputed only when the transaction list or the normalised
    // category changes. A category absent from the result counts as 0 used.
    val categoryUsed = remember(transactions, budgetCategory) {
        AnggaranKategori.terpakaiBulanIni(transactions)[budgetCategory] ?: 0L
    }
    val hasCategoryLimit = categoryLimit > 0L
    // left is limit minus used. For an expense the pending amount is subtracted too: limit
    // 500,000, used 200,000, amount 100,000 gives 200,000, and amount 350,000 gives -50,000. For
    // income left is returned as is.
    val categoryRemaining = if (hasCategoryLimit) {
        val left = categoryLimit - categoryUsed
        if (isExpense) left - amount else left
    } else {
        0L
    }
    // This mirrors budgetExceeded. It needs a limit, expense mode, a positive amount and a
    // negative remainder. It drives the card tint, the icon and the bold red detail text.
    val categoryExceeded = hasCategoryLimit && isExpense && amount > 0L && categoryRemaining < 0L
    // In expense mode the fraction is what would remain: 200,000 of 500,000 gives 0.4. In income
    // mode it is what has been used: 200,000 of 500,000 gives 0.4 too, but it grows with spending.
    // It is clamped to 0..1 in both cases.
    val categoryProgress = if (hasCategoryLimit) {
        if (isExpense) {
            (categoryRemaining.coerceAtLeast(0L).toFloat() / categoryLimit).coerceIn(0f, 1f)
        } else {
            (categoryUsed.toFloat() / categoryLimit).coerceIn(0f, 1f)
        }
    } else {
        0f
    }

    // The save button sits in the bottomBar, so it stays visible while the form scrolls. The
    // content receives the Scaffold padding so nothing is hidden behind the bars.
    Scaffold(
        topBar = {
            FormModalTopBar("Tambah Transaksi", onBack)
        },
        bottomBar = {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f),
                shadowElevation = 8.dp,
            ) {
                // navigationBarsPadding lifts the button above the system navigation bar before
                // the 16dp inner padding is applied.
                Box(modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp)) {
                    // With amount 0 the click does nothing and gives no message. The button stays
                    // enabled and keeps its colour.
                    Button(
                        onClick = {
                            if (amount > 0L) {
                                // A non-blank note becomes the title; otherwise the category
                                // string is used, for example "Transportasi".
                                val title = if (!note.isBlank()) note else category
                                // dariTeks may return null, and in that case the plain account
                                // name is passed through unchanged.
                                val detectedAccount = DeteksiAkun.dariTeks(accountName) ?: accountName
                                // Arguments are positional. The selected account name goes in
                                // twice: once as selectedAccount and once, possibly rewritten, as
                                // detectedAccount. The category string is passed as chosen, not
                                // the normalised budgetCategory. A blank note is sent as null, not
                                // as an empty string. The date is the shown date without its day
                                // prefix ("Hari Ini, " or the weekday).
                                repository.addTransaction(
                                    title,
                                    selectedAccount,
                                    amount,
                                    isExpense,
                                    detectedAccount,
                                    category,
                                    TransactionSource.MANUAL,
                                    "Manual • Input Pengguna",
                                    if (note.isBlank()) null else note,
                                    date.substringAfter(", "),
                                )
                                // onBack runs straight after addTransaction returns, so the screen
                                // is left in the same click.
                                onBack()
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = PrimaryEmerald),
                    ) {
                        saveEntryButton()
                    }
                }
            }
        },
    ) { padding ->
        LazyColumn(
            modifier = modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            contentPadding = PaddingValues(top = 12.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Pilihan jenis transaksi
            item {
                // The rounded container holds two equal-weight halves that act as a segmented
                // switch between expense and income.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(24.dp),
                    color = MaterialTheme.colorScheme.surfaceContainerHigh,
                ) {
                    Row(modifier = Modifier.fillMaxWidth().padding(4.dp)) {
                        // Choosing expense sets only the flag. category keeps whatever it held, so
                        // after a trip through income it stays "Gaji / Upah" until a grid card is
                        // tapped.
                        Surface(
                            modifier = Modifier.weight(1f).clickable { isExpense = true },
                            shape = RoundedCornerShape(20.dp),
                            color = if (isExpense) MaterialTheme.colorScheme.surfaceContainerLowest else Color.Transparent,
                            shadowElevation = if (isExpense) 2.dp else 0.dp,
                        ) {
                            Row(
                                modifier = Modifier.padding(vertical = 10.dp),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    Icons.AutoMirrored.Filled.TrendingDown,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = if (isExpense) PrimaryEmerald else MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    "Pengeluaran",
                                    color = if (isExpense) PrimaryEmerald else MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontWeight = if (isExpense) FontWeight.Bold else FontWeight.Medium,
                                    style = MaterialTheme.typography.labelLarge,
                                )
                            }
                        }
                        // Choosing income also forces the category to "Gaji / Upah". That label is
                        // not among the eight grid entries, so no grid card shows as selected
                        // while it is active.
                        Surface(
                            modifier = Modifier.weight(1f).clickable {
                                isExpense = false
                                category = "Gaji / Upah"
                            },
                            shape = RoundedCornerShape(20.dp),
                            color = if (!isExpense) MaterialTheme.colorScheme.surfaceContainerLowest else Color.Transparent,
                            shadowElevation = if (!isExpense) 2.dp else 0.dp,
                        ) {
                            Row(
                                modifier = Modifier.padding(vertical = 10.dp),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    Icons.AutoMirrored.Filled.TrendingUp,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = if (!isExpense) PrimaryEmerald else MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    "Pemasukan",
                                    color = if (!isExpense) PrimaryEmerald else MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontWeight = if (!isExpense) FontWeight.Bold else FontWeight.Medium,
                                    style = MaterialTheme.typography.labelLarge,
                                )
                            }
                        }
                    }
                }
            }

            // Nominal transaksi
            item {
                // The amount card combines free typing, quick-add chips and a reset chip. All of
                // them act on the same two state objects.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLowest),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            "JUMLAH NOMINAL",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        // Typed text is cut down to digits, so "12.500" is stored as "12500" with
                        // amount 12500, and "007" keeps its zeros in the text with amount 7. A
                        // digit run too long for a Long makes toLongOrNull return null, so amount
                        // becomes 0 while the text keeps the digits.
                        OutlinedTextField(
                            value = amountText,
                            onValueChange = { input ->
                                val digits = input.filter { it.isDigit() }
                                amountText = digits
                                amount = digits.toLongOrNull() ?: 0L
                            },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = MaterialTheme.typography.titleLarge.copy(
                                color = MaterialTheme.colorScheme.onSurface,
                                fontWeight = FontWeight.Bold,
                            ),
                            label = { amountLabel() },
                            placeholder = { zeroText() },
                            trailingIcon = {
                                if (amountText.isNotEmpty()) {
                                    // The clear icon appears only while there is text. It resets
                                    // both states at once so the number never outlives the text.
                                    IconButton(onClick = {
                                        amountText = ""
                                        amount = 0L
                                    }) {
                                        clearAmountIcon()
                                    }
                                }
                            },
                            prefix = { currencyPrefix() },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                            shape = RoundedCornerShape(14.dp),
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Shows the live amount through AppDataRepository.formatRupiah. It
                            // reads the parsed Long, not the raw text.
                            Text(
                                "Format: " + AppDataRepository.formatRupiah(amount),
                                color = PrimaryEmerald,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.labelSmall,
                            )
                            Text(
                                "Aksi Cepat Tambah Nominal:",
                                color = MaterialTheme.colorScheme.outline,
                                style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
                            )
                        }
                        LazyRow(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Each entry pairs a Long with its chip label. The five amounts are
                            // distinct, which keeps the item keys below unique.
                            val quickAmounts = listOf(
                                5000L to "+5rb",
                                10000L to "+10rb",
                                20000L to "+20rb",
                                50000L to "+50rb",
                                100000L to "+100rb",
                            )
                            // The key is taken from the Long half of each pair. The content type
                            // is looked up through the same list.
                            items(
                                quickAmounts.size,
                                key = AmountItemKeyLookup({ (it as Pair<*, *>).first as Long }, quickAmounts),
                                contentType = AmountItemContentTypeLookup(NoContentTypeAmount, quickAmounts),
                            ) { index ->
                                AmountChipRow(quickAmounts, amountState, amountTextState).invoke(this, index)
                            }
                            item {
                                // The reset chip is always shown, unlike the clear icon. It sets
                                // the same two states, so the placeholder "0" returns.
                                Surface(
                                    modifier = Modifier.clickable {
                                        amount = 0L
                                        amountText = ""
                                    },
                                    shape = CircleShape,
                                    color = MaterialTheme.colorScheme.surfaceContainerHigh,
                                ) {
                                    resetButton()
                                }
                            }
                        }
                    }
                }
            }

            // Kategori
            item {
                // The category section is a header row with the current category badge, followed
                // by the 2×4 grid.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "Pilih Kategori",
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        // The badge prints the raw category string, so it shows names that have no
                        // grid card as well, such as "Gaji / Upah".
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = SecondaryContainer.copy(alpha = 0.5f),
                        ) {
                            Text(
                                category,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                                color = PrimaryEmerald,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    // Position in this list fixes grid placement: indexes 0-3 form the first row
                    // and 4-7 the second. Each label is also the exact string stored in category.
                    val categories = listOf(
                        "Makanan & Minuman" to Icons.Filled.Restaurant,
                        "Transportasi" to Icons.Filled.DirectionsCar,
                        "Belanja" to Icons.Filled.ShoppingBag,
                        "Tagihan" to Icons.Filled.Receipt,
                        "Hiburan" to Icons.Filled.Movie,
                        "Kesehatan" to Icons.Filled.LocalHospital,
                        "Pendidikan" to Icons.Filled.School,
                        "Lainnya" to Icons.Filled.MoreHoriz,
                    )
                    // Dua baris, masing-masing empat kategori
                    for (rowIndex in 0 until 2) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            for (columnIndex in 0 until 4) {
                                // The index is rowIndex * 4 + columnIndex. Row 1, column 2 gives
                                // 6, "Pendidikan". The list must hold exactly eight entries: fewer
                                // throws IndexOutOfBoundsException, and any extra entries are
                                // never shown.
                                val (label, icon) = categories[rowIndex * 4 + columnIndex]
                                // Selection is plain string equality with category. A normalised
                                // or differently spelled value highlights nothing.
                                val selected = category == label
                                // Tapping a card only replaces category. It leaves isExpense
                                // alone, so a grid category can be chosen while in income mode.
                                Card(
                                    modifier = Modifier.weight(1f).clickable { category = label },
                                    shape = RoundedCornerShape(12.dp),
                                    colors = CardDefaults.cardColors(
                                        containerColor = if (selected) {
                                            SecondaryContainer.copy(alpha = 0.35f)
                                        } else {
                                            MaterialTheme.colorScheme.surfaceContainerLowest
                                        },
                                    ),
                                    elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                                    border = if (selected) BorderStroke(1.5.dp, PrimaryEmerald) else null,
                                ) {
                                    Column(
                                        modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp, vertical = 10.dp),
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                    ) {
                                        Box(
                                            modifier = Modifier
                                                .size(44.dp)
                                                .clip(CircleShape)
                                                .background(
                                                    if (selected) PrimaryContainer else MaterialTheme.colorScheme.surfaceContainer,
                                                ),
                                            contentAlignment = Alignment.Center,
                                        ) {
                                            // The icon's content description carries the full
                                            // label, while the visible text below shows only the
                                            // first word.
                                            Icon(
                                                icon,
                                                contentDescription = label,
                                                modifier = Modifier.size(22.dp),
                                                tint = if (selected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                                            )
                                        }
                                        Spacer(Modifier.height(4.dp))
                                        // Only the first space-separated word is shown, so
                                        // "Makanan & Minuman" reads "Makanan" to fit the narrow
                                        // card.
                                        Text(
                                            label.split(" ").first(),
                                            color = if (selected) PrimaryEmerald else MaterialTheme.colorScheme.onSurface,
                                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                                            textAlign = TextAlign.Center,
                                            style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Tanggal transaksi
            item {
                // Tapping anywhere on the card opens the picker, just like the separate "Pilih"
                // chip.
                Card(
                    modifier = Modifier.fillMaxWidth().clickable { showDatePicker = true },
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLowest),
                    elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(14.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(36.dp)
                                    .clip(CircleShape)
                                    .background(MaterialTheme.colorScheme.surfaceContainerHigh),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(Icons.Filled.CalendarToday, contentDescription = null, modifier = Modifier.size(18.dp), tint = PrimaryEmerald)
                            }
                            Column {
                                Text(
                                    "Tanggal Transaksi",
                                    color = MaterialTheme.colorScheme.outline,
                                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
                                )
                                // The stored display text is shown unchanged: the "Hari Ini, "
                                // default or a weekday-prefixed date from the dialog.
                                Text(date, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                            }
                        }
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The chip is highlighted when the text starts with "Hari Ini" or with
                            // today's formatted date. Dates picked in the dialog begin with a
                            // weekday abbreviation, so they leave it unhighlighted.
                            val todayChipColor = if (date.startsWith("Hari Ini") || date.startsWith(today)) {
                                SecondaryContainer.copy(alpha = 0.5f)
                            } else {
                                MaterialTheme.colorScheme.surfaceContainer
                            }
                            Surface(
                                modifier = Modifier.clickable { date = "Hari Ini, $today" },
                                shape = CircleShape,
                                color = todayChipColor,
                            ) {
                                todayLabel()
                            }
                            Surface(
                                modifier = Modifier.clickable { showDatePicker = true },
                                shape = CircleShape,
                                color = MaterialTheme.colorScheme.surfaceContainerHigh,
                            ) {
                                pickDateButton()
                            }
                        }
                    }
                }
                // Everything remembered inside this block exists only while the flag is true.
                // Leaving the block forgets the listener and the dialog.
                if (showDatePicker) {
                    // now is read on every recomposition of the block, but it matters only when
                    // the dialog is first remembered.
                    val now = Calendar.getInstance()
                    // The dialog reports a zero-based month, the same base Calendar.set expects,
                    // so it is passed through unchanged. picked keeps the current time of day, and
                    // only the date part is formatted.
                    val dateSetListener = remember {
                        DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                            val picked = Calendar.getInstance()
                            picked.set(year, month, dayOfMonth)
                            // A new formatter is built for each pick. "EEE" adds the weekday
                            // abbreviation, and the ", " after it is what substringAfter strips
                            // when saving.
                            date = SimpleDateFormat("EEE, dd MMM yyyy", Locale("id", "ID")).format(picked.time)
                            // Clearing the flag removes this block from composition. That disposes
                            // the effect below and dismisses the dialog.
                            showDatePicker = false
                        }
                    }
                    // The dialog always opens on the current date, not on an earlier pick. A new
                    // instance is built each time the block enters composition.
                    val dialog = remember { DatePickerDialog(
                        context,
                        dateSetListener,
                        now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH),
                        now.get(Calendar.DAY_OF_MONTH),
                    ) }
                    // Back, outside taps and Cancel all end in dismissal, and this listener clears
                    // the flag for them. Without it the flag would stay true and the dialog could
                    // not be opened again.
                    dialog.setOnDismissListener(remember { DialogInterface.OnDismissListener { showDatePicker = false } })
                    // One dialog per opening, shown once and dismissed when it leaves the composition.
                    DisposableEffect(dialog) {
                        dialog.show()
                        onDispose { dialog.dismiss() }
                    }
                }
            }

            // Akun pembayaran dan anggaran bulanan
            item {
                // One card combines account choice, the monthly budget summary and a horizontal
                // row of account chips.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLowest),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                ) {
                    Column(
                        modifier = Modifier.padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Both the header row and the account summary open the same account
                        // dialog.
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { showAccountSheet = true },
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                "Metode Pembayaran / Akun",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(2.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    "Ubah",
                                    color = PrimaryEmerald,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                                Icon(Icons.Filled.ChevronRight, contentDescription = null, modifier = Modifier.size(14.dp), tint = PrimaryEmerald)
                            }
                        }
                        Surface(
                            modifier = Modifier.fillMaxWidth().clickable { showAccountSheet = true },
                            shape = RoundedCornerShape(10.dp),
                            color = MaterialTheme.colorScheme.surfaceContainerLow,
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(10.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Box(
                                        modifier = Modifier
                                            .size(38.dp)
                                            .clip(RoundedCornerShape(8.dp))
                                            .background(PrimaryContainer),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        // The badge text comes from accountBadge: the cash text
                                        // for CASH accounts, otherwise the first word of the
                                        // account name.
                                        Text(
                                            accountBadge,
                                            color = Color.White,
                                            fontWeight = FontWeight.Bold,
                                            style = MaterialTheme.typography.labelMedium,
                                        )
                                    }
                                    Column {
                                        Text(accountName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                                        Text(
                                            accountSubtitle,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                    }
                                }
                                Column(horizontalAlignment = Alignment.End) {
                                    // Only "E_WALLET" and "CASH" are recognised. Every other type
                                    // string, including unknown ones, is labelled "Bank".
                                    val typeLabel = when (account.type) {
                                        "E_WALLET" -> "E-Wallet"
                                        "CASH" -> "Tunai"
                                        else -> "Bank"
                                    }
                                    Text(
                                        "Metode",
                                        color = MaterialTheme.colorScheme.outline,
                                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
                                    )
                                    Text(
                                        typeLabel,
                                        color = PrimaryEmerald,
                                        fontWeight = FontWeight.Bold,
                                        style = MaterialTheme.typography.titleSmall,
                                    )
                                }
                            }
                        }
                        // The background has three states: neutral when no target is set,
                        // red-tinted when the projection overruns, and a light primary tint
                        // otherwise.
                        val budgetBackground = if (!hasBudget) {
                            MaterialTheme.colorScheme.surfaceContainerLow
                        } else if (budgetExceeded) {
                            ErrorContainer.copy(alpha = 0.35f)
                        } else {
                            PrimaryFixed.copy(alpha = 0.25f)
                        }
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            color = budgetBackground,
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(10.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Row(
                                    modifier = Modifier.weight(1f),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // The icon circle follows the same three-state rule as the
                                    // background, so the two must be changed together.
                                    val iconBackground = if (!hasBudget) {
                                        MaterialTheme.colorScheme.outline
                                    } else if (budgetExceeded) {
                                        ExpenseRed
                                    } else {
                                        PrimaryEmerald
                                    }
                                    Box(
                                        modifier = Modifier.size(28.dp).clip(CircleShape).background(iconBackground),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Icon(
                                            if (!hasBudget) Icons.Filled.Info else if (budgetExceeded) Icons.Filled.Warning else Icons.Filled.CheckCircle,
                                            contentDescription = null,
                                            modifier = Modifier.size(14.dp),
                                            tint = Color.White,
                                        )
                                    }
                                    Column {
                                        // The title switches to the "after transaction" wording
                                        // only while a positive expense amount is entered.
                                        Text(
                                            if (amount > 0L && isExpense) "Sisa Anggaran Setelah Transaksi" else "Sisa Anggaran Bulanan",
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.5.sp),
                                        )
                                        // Branch order matters. No target comes first, then income
                                        // shows the clamped remainder. An expense overrun shows
                                        // the excess as a positive number: -50,000 prints
                                        // formatRupiah(50,000). Any other positive expense shows
                                        // the projected remainder, and an empty amount falls back
                                        // to the clamped remainder.
                                        val budgetDetail = if (!hasBudget) {
                                            "Target anggaran belum diatur di Profil / Beranda"
                                        } else if (!isExpense) {
                                            AppDataRepository.formatRupiah(remainingBudget) + " tersisa dari " +
                                                AppDataRepository.formatRupiah(budgetTarget)
                                        } else if (amount > 0L && remainingAfter < 0L) {
                                            "Terlampaui: " + AppDataRepository.formatRupiah(abs(remainingAfter)) + "!"
                                        } else if (amount > 0L) {
                                            "Sisa: " + AppDataRepository.formatRupiah(remainingAfter) + " (dari " +
                                                AppDataRepository.formatRupiah(budgetTarget) + ")"
                                        } else {
                                            AppDataRepository.formatRupiah(remainingBudget) + " tersisa dari " +
                                                AppDataRepository.formatRupiah(budgetTarget)
                                        }
                                        Text(
                                            budgetDetail,
                                            color = if (!hasBudget) {
                                                MaterialTheme.colorScheme.onSurfaceVariant
                                            } else if (budgetExceeded) {
                                                ExpenseRed
                                            } else {
                                                MaterialTheme.colorScheme.onSurface
                                            },
                                            fontWeight = FontWeight.Bold,
                                            style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp),
                                        )
                                    }
                                }
                                // Income and a safe expense share PrimaryContainer. Only an
                                // overrun switches to ErrorContainer.
                                val statusBackground = if (!hasBudget) {
                                    MaterialTheme.colorScheme.surfaceContainerHigh
                                } else if (!isExpense) {
                                    PrimaryContainer
                                } else if (budgetExceeded) {
                                    ErrorContainer
                                } else {
                                    PrimaryContainer
                                }
                                Surface(shape = RoundedCornerShape(6.dp), color = statusBackground) {
                                    // The status text follows the same order as the detail text:
                                    // unset, income, exceeded, safe.
                                    val status = if (!hasBudget) {
                                        "Belum Diatur"
                                    } else if (!isExpense) {
                                        "Pemasukan"
                                    } else if (budgetExceeded) {
                                        "Melebihi!"
                                    } else {
                                        "Aman"
                                    }
                                    Text(
                                        status,
                                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                        color = if (!hasBudget) {
                                            MaterialTheme.colorScheme.onSurfaceVariant
                                        } else if (!isExpense) {
                                            Color.White
                                        } else if (budgetExceeded) {
                                            ExpenseRed
                                        } else {
                                            Color.White
                                        },
                                        fontWeight = FontWeight.Bold,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                            }
                        }
                        // The account chips repeat the dialog's choices inline. AccountItemRow
                        // receives the shared selection state object itself.
                        LazyRow(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // Lazy list keys must be unique, so every account id, including the
                            // synthetic "acc-cash", has to be distinct.
                            items(
                                accountOptions.size,
                                key = { accountOptions[it].id },
                                contentType = { NoContentType(accountOptions[it]) },
                            ) { index ->
                                AccountItemRow(accountOptions, selectedAccountState).invoke(this, index)
                            }
                        }
                    }
                }
                // The account dialog reuses accountOptions, so it offers the synthetic cash entry
                // whenever the chip row does.
                if (showAccountSheet) {
                    AlertDialog(
                        onDismissRequest = { showAccountSheet = false },
                        confirmButton = {
                            TextButton(onClick = { showAccountSheet = false }) {
                                closeButton()
                            }
                        },
                        title = { paymentMethodHint() },
                        text = {
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                for (option in accountOptions) {
                                    // Selection is matched by name, the same key selectedAccount
                                    // stores. Two accounts with the same name would both show the
                                    // check mark.
                                    val selected = selectedAccount == option.name
                                    Surface(
                                        modifier = Modifier.fillMaxWidth().clickable {
                                            selectedAccount = option.name
                                            showAccountSheet = false
                                        },
                                        shape = RoundedCornerShape(8.dp),
                                        color = if (selected) {
                                            PrimaryFixed.copy(alpha = 0.35f)
                                        } else {
                                            MaterialTheme.colorScheme.surfaceContainerLow
                                        },
                                    ) {
                                        Row(
                                            modifier = Modifier.padding(12.dp),
                                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                                            verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                            // Only the CASH type gets the cash icon. E_WALLET and
                                            // bank accounts share the other icon.
                                            Icon(
                                                if (option.type == "CASH") cashIcon() else bankIcon(),
                                                contentDescription = null,
                                                tint = PrimaryEmerald,
                                            )
                                            Column(modifier = Modifier.weight(1f)) {
                                                Text(option.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                                                val optionNumber = option.accountNumber
                                                // This repeats the accountSubtitle rule (null, blank
                                                // or "-" falls back to the cash text). Both places
                                                // must change together to stay consistent.
                                                Text(
                                                    if (!optionNumber.isNullOrBlank() && optionNumber != "-") optionNumber else "Pembayaran Tunai",
                                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                    style = MaterialTheme.typography.bodySmall,
                                                )
                                            }
                                            if (selected) {
                                                Icon(Icons.Filled.CheckCircle, contentDescription = "Terpilih", tint = PrimaryEmerald)
                                            }
                                        }
                                    }
                                }
                            }
                        },
                    )
                }
            }

            // Catatan
            item {
                // The note card holds a single-line free-text field and a link that opens the
                // scanner.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLowest),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                ) {
                    Column(
                        modifier = Modifier.padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                "Catatan Transaksi (Opsional)",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                            // Tapping here only calls onOpenScanner. No state on this screen
                            // changes.
                            Row(
                                modifier = Modifier.clickable(onClick = onOpenScanner),
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(Icons.Filled.DocumentScanner, contentDescription = null, modifier = Modifier.size(15.dp), tint = PrimaryEmerald)
                                Text(
                                    "Pindai Struk",
                                    color = PrimaryEmerald,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                        // note is stored as typed, whitespace included. Only the save handler
                        // decides between a blank note, which falls back to the category title,
                        // and a real one.
                        OutlinedTextField(
                            value = note,
                            onValueChange = { note = it },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { exampleText() },
                            trailingIcon = { attachFileIcon() },
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                        )
                    }
                }
            }

            // Anggaran kategori
            item {
                // The card takes a red tint only when categoryExceeded is true. With no limit set
                // it keeps the plain surface colour.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = if (categoryExceeded) {
                            ErrorContainer.copy(alpha = 0.25f)
                        } else {
                            MaterialTheme.colorScheme.surfaceContainerLowest
                        },
                    ),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(14.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Row(
                            modifier = Modifier.weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The icon background uses three states: no limit, exceeded, otherwise
                            // a secondary tint. It matches the icon and tint choices just below.
                            val iconBackground = if (!hasCategoryLimit) {
                                MaterialTheme.colorScheme.surfaceContainerHigh
                            } else if (categoryExceeded) {
                                ErrorContainer
                            } else {
                                SecondaryContainer.copy(alpha = 0.45f)
                            }
                            Box(
                                modifier = Modifier.size(40.dp).clip(CircleShape).background(iconBackground),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    if (!hasCategoryLimit) Icons.Filled.Info else if (categoryExceeded) Icons.Filled.Warning else Icons.Filled.DonutLarge,
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    tint = if (!hasCategoryLimit) {
                                        MaterialTheme.colorScheme.outline
                                    } else if (categoryExceeded) {
                                        ExpenseRed
                                    } else {
                                        PrimaryEmerald
                                    },
                                )
                            }
                            Column {
                                // The header names the normalised category, which can differ from
                                // the raw category shown in the badge above the grid.
                                Text(
                                    "Sisa Anggaran $budgetCategory",
                                    color = MaterialTheme.colorScheme.onSurface,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.labelMedium,
                                )
                                // For income the detail shows the limit and current usage and
                                // ignores the amount. For an expense it shows the overrun as a
                                // positive figure, or the remainder after the amount, or, with no
                                // amount, limit minus used clamped at 0: limit 500,000 and used
                                // 600,000 gives formatRupiah(0).
                                val categoryDetail = if (!hasCategoryLimit) {
                                    "Batas anggaran kategori belum diatur"
                                } else if (!isExpense) {
                                    "Anggaran: " + AppDataRepository.formatRupiah(categoryLimit) + " (Terpakai " +
                                        AppDataRepository.formatRupiah(categoryUsed) + ")"
                                } else if (amount > 0L && categoryRemaining < 0L) {
                                    "Melebihi Anggaran " + AppDataRepository.formatRupiah(abs(categoryRemaining)) + "!"
                                } else if (amount > 0L) {
                                    "Sisa setelah transaksi: " + AppDataRepository.formatRupiah(categoryRemaining) +
                                        " (dari " + AppDataRepository.formatRupiah(categoryLimit) + ")"
                                } else {
                                    "Tersisa " +
                                        AppDataRepository.formatRupiah((categoryLimit - categoryUsed).coerceAtLeast(0L)) +
                                        " dari " + AppDataRepository.formatRupiah(categoryLimit)
                                }
                                // The detail turns red and bold only on an overrun. Otherwise it
                                // stays in the muted variant colour.
                                Text(
                                    categoryDetail,
                                    color = if (categoryExceeded && hasCategoryLimit) {
                                        ExpenseRed
                                    } else {
                                        MaterialTheme.colorScheme.onSurfaceVariant
                                    },
                                    fontWeight = if (categoryExceeded) FontWeight.Bold else FontWeight.Normal,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                        // The bar is shown only with a limit. Otherwise a "Belum Ada" chip takes
                        // its place.
                        if (hasCategoryLimit) {
                            // The percentage counts the pending amount only for an expense, and
                            // integer division truncates. Used 200,000 plus 100,000 of 500,000
                            // gives 60, and 399,999 of 500,000 gives 79.
                            val usedPercent = if (categoryLimit > 0L) {
                                ((categoryUsed + (if (isExpense) amount else 0L)) * 100L / categoryLimit).toInt()
                            } else {
                                0
                            }
                            // The bar is 0xFF10B981 below 50 percent and 0xFFF97316 from 50 to 79.
                            // It is ExpenseRed at 80 or more, or whenever the limit is exceeded,
                            // so 60 percent picks 0xFFF97316.
                            val barColor = if (!categoryExceeded && usedPercent < 80) {
                                if (usedPercent >= 50) Color(0xFFF97316) else Color(0xFF10B981)
                            } else {
                                ExpenseRed
                            }
                            // The 60dp track is clipped to a capsule, so the inner fill takes the
                            // rounded ends as well.
                            Box(
                                modifier = Modifier
                                    .width(60.dp)
                                    .height(8.dp)
                                    .clip(CircleShape)
                                    .background(MaterialTheme.colorScheme.surfaceContainer),
                            ) {
                                // The fill width is categoryProgress and not usedPercent. In
                                // expense mode it shrinks as spending grows, while its colour
                                // follows usedPercent.
                                Box(modifier = Modifier.fillMaxHeight().fillMaxWidth(categoryProgress).background(barColor))
                            }
                        } else {
                            // This neutral chip stands in for the bar when the category has no
                            // positive limit.
                            Surface(
                                shape = RoundedCornerShape(6.dp),
                                color = MaterialTheme.colorScheme.surfaceContainerHigh,
                            ) {
                                emptyStateText()
                            }
                        }
                    }
                }
            }
        }
    }
}

// Slot contents used by the form above.

@Composable
fun RowScope.saveEntryButton() {
    // The RowScope receiver lets this run only inside a Row-like scope, such as the Button content
    // lambda. The icon and text are placed side by side with an 8dp gap.
    Icon(Icons.Default.Save, contentDescription = null, modifier = Modifier.size(20.dp))
    Spacer(Modifier.width(8.dp))
    Text("Simpan Entri", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
}

/**
 * Floating label for the amount field. It is passed as a slot lambda so it is composed only where
 * the text field asks for it.
 */
@Composable
fun amountLabel() {
    Text("Ketik Nominal Transaksi")
}

/**
 * Placeholder for the note field. It shows only while the note is empty.
 */
@Composable
fun exampleText() {
    Text("Contoh: Makan siang nasi kapau bersama rekan...")
}

/**
 * The calendar icon and the "Pilih" text are stacked in a Column, so the chip is taller than the
 * "Hari Ini" chip beside it.
 */
@Composable
fun pickDateButton() {
    Column(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The icon carries the content description for the chip, because the surrounding Surface
        // has none of its own.
        Icon(Icons.Default.CalendarToday, contentDescription = "Pilih Kalender", modifier = Modifier.size(14.dp), tint = primaryEmerald)
        Text("Pilih", color = primaryEmerald, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * The padding lives on the text, so the clickable Surface around it takes its size from this
 * label.
 */
@Composable
fun todayLabel() {
    Text("Hari Ini", modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), color = primaryEmerald, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
}

/**
 * Trailing icon of the note field. It has no click handler and is only decoration.
 */
@Composable
fun attachFileIcon() {
    Icon(Icons.Default.AttachFile, contentDescription = null, tint = MaterialTheme.colorScheme.outline)
}

/**
 * Shown inside the no-limit chip. Its padding sets the chip's size.
 */
@Composable
fun emptyStateText() {
    Text("Belum Ada", modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.labelSmall)
}

/**
 * Icon over text, like pickDateButton. The clickable Surface around it performs the actual reset.
 */
@Composable
fun resetButton() {
    Column(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The content description gives the reset chip an accessible name, because its Surface
        // supplies none.
        Icon(Icons.Default.Restore, contentDescription = "Reset", modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.outline)
        Text("Reset", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Title slot of the account AlertDialog.
 */
@Composable
fun paymentMethodHint() {
    Text("Pilih Metode Pembayaran / Akun")
}

/**
 * Placeholder for the amount field. Because of the trailing-icon rule it is visible exactly when
 * the amount text is empty.
 */
@Composable
fun zeroText() {
    Text("0")
}

/**
 * Prefix composed inside the amount field. It is not part of amountText, so the digit filter never
 * sees it.
 */
@Composable
fun currencyPrefix() {
    Text("Rp ", color = primaryEmerald, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
}

/**
 * The RowScope receiver matches the TextButton content lambda that calls it inside the account
 * dialog.
 */
@Composable
fun RowScope.closeButton() {
    Text("Tutup", color = primaryEmerald)
}

/**
 * Drawn inside the amount field's IconButton. The "Hapus" description names that button for
 * accessibility.
 */
@Composable
fun clearAmountIcon() {
    Icon(Icons.Default.Delete, contentDescription = "Hapus", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.outline)
}
