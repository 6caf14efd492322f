/*
 * Draws one reminder option's label text, with styling that depends on whether the option is
 * selected. It casts its two arguments to the composer and change flags. When skipping is allowed,
 * it returns early through impl.R. Otherwise it reads a text style and a color from the composer,
 * then calls ml3.b with the label and 10 by 5 padding.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.a
import unnamed.cs3
import unnamed.ds3
import unnamed.fa0
import unnamed.fm3
import unnamed.ka0
import unnamed.l32
import unnamed.ml3
import unnamed.ms3
import unnamed.r51
import unnamed.t31
import unnamed.v60
import unnamed.w60
import unnamed.yv

internal class ReminderOptionLabel(
    private val isSelected: Boolean,
    private val label: String,
) : r51 {
    override fun invoke(p1: Any?, p2: Any?): Any {
        val composer = p1 as fa0
        val changed = (p2 as Number).toInt()
        val impl = composer as ka0
        // Skip when nothing changed and the composer allows skipping
        if ((changed and 3) == 2 && impl.D()) {
            impl.R()
            return ms3.a
        }
        val style: fm3 = (impl.k(ds3.a) as cs3).o
        val color: Long
        // Selected and unselected colors come from different sources: yv.d for the selected case,
        // and otherwise the s field of the v60 read through w60.a, between impl.W and
        // impl.q(false).
        if (isSelected) {
            color = yv.d(impl, 1273221698, impl, 0, false)
        } else {
            impl.W(1273223172)
            color = (impl.k(w60.a) as v60).s
            impl.q(false)
        }
        // The selected weight is t31.Z and the unselected weight is t31.X.
        val fontWeight: t31 = if (isSelected) t31.Z else t31.X
        ml3.b(
            label,
            a.j(l32.S, 10.0f, 5.0f),
            color,
            0L,
            null,
            fontWeight,
            0L,
            null,
            null,
            0L,
            0,
            false,
            0,
            0,
            style,
            composer,
            48,
            0,
            65496,
        )
        return ms3.a
    }
}
