/*
 * Draws a bottom navigation bar with five fixed AppTab entries, highlighting the one equal to
 * currentTab and reporting taps through onTabSelected. The caller owns the selection: a tap only
 * invokes the callback, so the highlight moves only once the caller passes a new currentTab. Each
 * tab animates its icon tint and pill background between the selected and unselected colors, and
 * tabs flagged hasLiveBadge get a small dot on the pill.
 */
package com.example.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AturAIBottomNavBar(
    currentTab: AppTab,
    onTabSelected: (AppTab) -> Unit,
    modifier: Modifier = Modifier
) {
    // This list sets the left-to-right order; any AppTab missing from it is never shown, and if
    // currentTab is not in it no tab is highlighted.
    val tabs = listOf(AppTab.BERANDA, AppTab.KEUANGAN, AppTab.AGENDA, AppTab.RIWAYAT, AppTab.PROFIL)
    // Both accent colors are read once here and shared by every tab; the pill uses
    // primaryContainer at 60% alpha.
    val selectedColor = MaterialTheme.colorScheme.primary
    val selectedPillColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.6f)
    // The caller's modifier goes on the Surface, so it applies to the whole bar, including its
    // shadow.
    Surface(
        modifier = modifier
            .fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceDim.copy(alpha = 0.96f), // slightly translucent surface
        tonalElevation = 8.dp,
        shadowElevation = 16.dp
    ) {
        // Because navigationBarsPadding comes before height, the system inset is added outside the
        // 72 dp, so the tabs keep their full height above the navigation bar.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .height(72.dp)
                .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The remember and animate calls inside this loop are tied to call position, which
            // stays stable because the tab list never changes.
            tabs.forEach { currTab ->
                val selected = currentTab == currTab
                // Combined with indication = null below, taps give no ripple; the animated pill is
                // the only visual feedback.
                val interactionSource = remember { MutableInteractionSource() }
                // Highlight the active tab with a tinted pill behind the icon and accent-colored text.
                val colorState by animateColorAsState(
                    targetValue = if (selected) 
                        selectedColor 
                    else 
                        MaterialTheme.colorScheme.onSurfaceVariant,
                    label = "iconColor"
                )
                // Animating both the tint and the pill means that when the selection changes, the
                // old tab fades out while the new one fades in.
                val bgColorState by animateColorAsState(
                    targetValue = if (selected) 
                        selectedPillColor 
                    else 
                        Color.Transparent,
                    label = "pillBgColor"
                )

                // Every column has weight 1f, so the five tabs split the row's width equally,
                // leaving SpaceEvenly no spare space to distribute. The whole 72 dp column is the
                // tap target.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null
                        ) { onTabSelected(currTab) },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Pill container for icon highlight
                    Box(
                        modifier = Modifier
                            .width(52.dp)
                            .height(30.dp)
                            .clip(RoundedCornerShape(15.dp))
                            .background(bgColorState),
                        contentAlignment = Alignment.Center
                    ) {
                        // The title serves as the icon's accessibility label, even though the same
                        // title also appears as text below.
                        Icon(
                            imageVector = currTab.icon,
                            contentDescription = currTab.title,
                            modifier = Modifier.size(22.dp),
                            tint = colorState
                        )
                        // The dot always uses the primary color, whether or not its tab is
                        // selected, and sits in the pill's top-end corner.
                        if (currTab.hasLiveBadge) {
                            // Small dot marking a tab with live content
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(top = 2.dp, end = 6.dp)
                                    .size(8.dp)
                                    .clip(CircleShape)
                                    .background(selectedColor)
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(2.dp))

                    // Unlike the icon, the label's color and weight switch immediately rather than
                    // animating.
                    Text(
                        text = currTab.title,
                        color = if (selected) selectedColor else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp)
                    )
                }
            }
        }
    }
}
