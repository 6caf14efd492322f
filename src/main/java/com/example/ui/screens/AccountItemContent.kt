/*
 * Draws the inside of one account pill: a small emerald icon and then the account name. The name
 * is bold and emerald when selected, and in the theme's normal surface text colour otherwise. The
 * class is a composable lambda object. A caller builds it with an account and a selected flag,
 * then calls invoke from inside its own composition, as the account row does within its Surface.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.model.AccountItem
import com.example.ui.theme.primaryEmerald

/** Icon of a cash account. */
internal fun cashIcon(): ImageVector = Icons.Filled.Payments

/** Icon of a bank or e-wallet account. */
internal fun bankIcon(): ImageVector = Icons.Filled.AccountBalance

internal class AccountItemContent(private val account: AccountItem, private val isSelected: Boolean) : @Composable () -> Unit {
        @Composable
        override fun invoke() {
          // Only the exact, case-sensitive type "CASH" gets the cash icon; any other value,
          // including "cash" in lowercase or an empty type, falls through to the bank icon.
          val icon = if (account.type == "CASH") cashIcon() else bankIcon()
          Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            Icon(
              imageVector = icon,
              contentDescription = null,
              modifier = Modifier.size(14.dp),
              tint = primaryEmerald,
            )
            Text(
              text = account.name,
              color = if (isSelected) primaryEmerald else MaterialTheme.colorScheme.onSurface,
              style = MaterialTheme.typography.labelSmall,
              fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            )
          }
        }
      }
