/*
 * Builds the body for one index of a list of reminder chips. It reads the short option at that
 * index and maps it to the full reminder text. That text is then checked against the current
 * reminder to decide whether the chip is selected. Selection sets the chip tint and the
 * ReminderOptionLabel content. A remembered ReminderOptionClick, passed to a.f, writes the full
 * text back into the shared reminder state.
 */
package com.example.ui.screens

import androidx.compose.foundation.a
import com.example.ui.theme.ColorKt
import unnamed.b51
import unnamed.ci1
import unnamed.d62
import unnamed.ea0
import unnamed.er1
import unnamed.fa0
import unnamed.jz2
import unnamed.ka0
import unnamed.kz2
import unnamed.l32
import unnamed.ms3
import unnamed.qr4
import unnamed.r60
import unnamed.rf3
import unnamed.t51
import unnamed.v60
import unnamed.vs1
import unnamed.w60

class ReminderOptionItem(
    private val items: List<*>,
    private val reminderState: d62,
) : er1(4), t51 {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any {
        val scope = p1 as vs1
        val index = (p2 as Number).toInt()
        val composer = p3 as fa0
        val changed = (p4 as Number).toInt()
        val impl = composer as ka0
        // Skip when neither the scope nor the index changed and the composer allows skipping
        var dirty = if ((changed and 6) == 0) changed or (if (impl.f(scope)) 4 else 2) else changed
        if ((changed and 0x30) == 0) dirty = dirty or (if (impl.d(index)) 32 else 16)
        // The mask 0x93 and target 146 (0x92) require scope flag 2 and index flag 16, both meaning
        // unchanged, plus bit 128 set and bit 1 clear.
        if ((dirty and 0x93) == 146 && impl.D()) {
            impl.R()
            return ms3.a
        }
        // Items must be Strings; any other element type throws ClassCastException.
        val option = items[index] as String
        impl.W(1621509218)
        // Short chip label to the full reminder text
        val fullOption: String = when (option) {
            "1 Jam" -> "1 Jam Sebelum"
            "2 Jam" -> "2 Jam Sebelum"
            "15 Mnt" -> "15 Menit Sebelum"
            "30 Mnt" -> "30 Menit Sebelum"
            "H-1 (1 Hari)" -> "H-1 (1 Hari Sebelum \u2022 09:00 WIB)"
            else -> "H-3 (3 Hari Sebelum \u2022 09:00 WIB)"
        }
        // The when's else branch catches every option not listed, so any other label, not just
        // "H-3", maps to the H-3 text.
        val isSelected: Boolean = ci1.a(AddAgendaScreenKt.currentReminder(reminderState), fullOption)
        val shape: jz2 = kz2.a
        val tint: Long
        if (isSelected) {
            impl.W(190871052)
            tint = r60.b(0.45f, ColorKt.getPrimaryFixed(impl, 0))
        } else {
            impl.W(190872681)
            tint = (impl.k(w60.a) as v60).F
        }
        // A single impl.q(false) closes the group opened by whichever impl.W call ran in the
        // branch above.
        impl.q(false)
        // Click handler remembered per full option
        val optionChanged = impl.f(fullOption)
        var onSelect = impl.M()
        // The handler is rebuilt only when fullOption changed or the slot still holds ea0.a;
        // otherwise the stored instance is reused across recompositions.
        if (optionChanged || onSelect === ea0.a) {
            onSelect = ReminderOptionClick(fullOption, reminderState)
            impl.f0(onSelect)
        }
        rf3.a(
            a.f(l32.S, false, null, onSelect as b51, 7),
            shape,
            tint,
            0L,
            0.0f,
            0.0f,
            null,
            qr4.d(537637140, ReminderOptionLabel(isSelected, option), impl),
            impl,
            12582912,
            120,
        )
        // Closes the group opened by impl.W(1621509218) before the option mapping.
        impl.q(false)
        return ms3.a
    }
}
