/*
 * Draws one navigation item per entry of Routes.TAB_ROUTES, in that order. Each route is mapped to
 * a label and icon, the item whose route equals currentRoute is marked selected, and taps are
 * passed back through onNavigate. Actual navigation is left to the caller.
 */
package com.fentato.phone.presentation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Tab bar over [Routes.TAB_ROUTES]; the chats tab carries the unread badge when it is above zero. */
@Composable
fun FentatoBottomBar(
    currentRoute: String?,
    unreadBadge: Int,
    onNavigate: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    NavigationBar(modifier, containerColor = MaterialTheme.colorScheme.surface) {
        Routes.TAB_ROUTES.forEach { route ->
            val (label, icon) = when (route) {
                Routes.HOME -> "Home" to Icons.Filled.Home
                Routes.DIALER -> "Dialer" to Icons.Filled.Dialpad
                Routes.CHATS -> "Chats" to Icons.AutoMirrored.Filled.Chat
                else -> "Devices" to Icons.Filled.Devices
            }
            // No tab is selected when currentRoute is null or is not one of the tab routes.
            NavigationBarItem(
                selected = route == currentRoute,
                onClick = { onNavigate(route) },
                icon = {
                    BadgedBox(badge = {
                        if (route == Routes.CHATS && unreadBadge > 0) Badge { Text(unreadBadge.toString()) }
                    }) { Icon(icon, null) }
                },
                label = { Text(label) },
            )
        }
    }
}
