/*
 * Builds the home dashboard: a greeting header, an account card, four navigation tiles, an
 * optional recent-chats list and a sign-out button. HomeScreen reads auth and SIP state straight
 * from the container's sessions. It gets logout progress, recent chats and the device summary from
 * a HomeViewModel, whose factory is handed two lambdas that load those lists from the chat and
 * device repositories. The private helpers only format values: the SIP chip text and tone, today's
 * label, the time-of-day greeting and the ConversationResponse-to-UiConversation mapping.
 */
package com.fentato.phone.presentation.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fentato.phone.AppContainer
import com.fentato.phone.data.auth.AuthState
import com.fentato.phone.data.models.chat.ConversationResponse
import com.fentato.phone.presentation.HomeViewModel
import com.fentato.phone.presentation.UiConversation
import com.fentato.phone.presentation.components.FentatoAvatar
import com.fentato.phone.presentation.components.FentatoBrandMark
import com.fentato.phone.presentation.components.FentatoCard
import com.fentato.phone.presentation.components.FentatoChip
import com.fentato.phone.presentation.components.FentatoChipTone
import com.fentato.phone.presentation.components.FentatoGhostButton
import com.fentato.phone.presentation.components.FentatoKeyValue
import com.fentato.phone.presentation.components.FentatoSectionTitle
import com.fentato.phone.presentation.components.fentatoRelativeTime
import com.fentato.phone.presentation.theme.fentatoAurora
import com.fentato.phone.presentation.theme.fentatoAuroraLight
import com.fentato.phone.voip.SipUiState
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Navigation is left to the caller through the click callbacks. The Messages badge and subtitle
 * show unreadCount as passed in, not the count held by any conversation.
 */
@Composable
fun HomeScreen(
    container: AppContainer,
    unreadCount: Int = 0,
    onDevicesClick: () -> Unit,
    onChatsClick: () -> Unit,
    onDialerClick: () -> Unit,
    onProfileClick: () -> Unit = {},
    onConversationClick: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // collectAsState without an initial value reads the flow's current value, so both states are
    // available on the first frame and recompose on every change.
    val authState by container.authSession.state.collectAsState()
    val sipState by container.sipSession.state.collectAsState()
    // The initializer runs only when no HomeViewModel exists yet for the current
    // ViewModelStoreOwner. The repository lambdas are captured once, on first creation, and later
    // recompositions reuse that instance.
    val vm: HomeViewModel = viewModel(
        initializer = {
            HomeViewModel(
                container.authRepository,
                container.authSession,
                container.sipAccountManager,
                { container.chatRepository.listConversations().map { it.toUi() } },
                { container.deviceRepository.devicesSummary() },
            )
        },
    )
    val logoutLoading by vm.logoutLoading.collectAsState()
    // user is null in every auth state except Authenticated, so each email-based text below needs
    // its own fallback.
    val user = (authState as? AuthState.Authenticated)?.user
    val recentChats by vm.recentChats.collectAsState()
    val devicesSummary by vm.devicesSummary.collectAsState()

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp)
            .padding(bottom = 88.dp),
    ) {
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.weight(1f)) {
                Text(todayLabel(), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(2.dp))
                Text("${greeting()} 👋", style = MaterialTheme.typography.titleLarge)
            }
            FentatoChip(sipChipText(sipState), sipChipTone(sipState), modifier = Modifier.padding(end = 12.dp))
            // Shows the first two characters of the email as given. It falls back to "H" when
            // there is no authenticated user or no email.
            FentatoAvatar(
                initials = user?.email?.take(2) ?: "H",
                size = 40.dp,
                modifier = Modifier.clickable(onClick = onProfileClick),
            )
        }

        Spacer(Modifier.height(14.dp))
        FentatoCard(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    FentatoBrandMark(size = 64.dp, padding = 20.dp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text("Fentato Phone", style = MaterialTheme.typography.titleMedium)
                        Text("Voice & chat", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    FentatoChip(sipChipText(sipState), sipChipTone(sipState))
                }
                Spacer(Modifier.height(14.dp))
                Text("Signed in as", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(2.dp))
                // The ellipsis stands in for the email until an authenticated user is present.
                Text(user?.email ?: "…", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                FentatoKeyValue("SIP status", sipBadgeText(sipState), mono = true)
                // devicesSummary stays null until the view model supplies it, which shows "…".
                // Otherwise first and second print as the total and the active count, so a pair of
                // 3 and 1 reads "3 · 1 active".
                FentatoKeyValue(
                    "Devices",
                    devicesSummary?.let { "${it.first} · ${it.second} active" } ?: "…",
                )
            }
        }

        Spacer(Modifier.height(16.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            HomeTile(
                icon = Icons.Filled.Dialpad,
                title = "Dial a number",
                subtitle = "20000–29999 · 100–9000",
                color = MaterialTheme.colorScheme.primary,
                onClick = onDialerClick,
                modifier = Modifier.weight(1f),
            )
            // With the default unreadCount of 0, the subtitle reads "No unread" and HomeTile draws
            // no badge, because it draws one only for counts above zero.
            HomeTile(
                icon = Icons.Filled.Chat,
                title = "Messages",
                subtitle = if (unreadCount > 0) "$unreadCount unread" else "No unread",
                color = Color(0xFF8B5CF6),
                badgeCount = unreadCount,
                onClick = onChatsClick,
                modifier = Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            HomeTile(
                icon = Icons.Filled.Devices,
                title = "My devices",
                subtitle = devicesSummary?.let { "${it.first} linked" } ?: "…",
                color = MaterialTheme.colorScheme.tertiary,
                onClick = onDevicesClick,
                modifier = Modifier.weight(1f),
            )
            HomeTile(
                icon = Icons.Filled.Person,
                title = "Profile",
                subtitle = "Account",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                onClick = onProfileClick,
                modifier = Modifier.weight(1f),
            )
        }

        // The whole section, title included, is skipped while the list is empty.
        if (recentChats.isNotEmpty()) {
            Spacer(Modifier.height(24.dp))
            FentatoSectionTitle("Recent chats")
            Spacer(Modifier.height(8.dp))
            recentChats.forEach { conversation ->
                val onClick = remember(conversation, onConversationClick) { { onConversationClick(conversation.id) } }
                RecentChatRow(conversation, onClick = onClick)
                Spacer(Modifier.height(4.dp))
            }
        }

        Spacer(Modifier.height(14.dp))
        // The button is disabled while logoutLoading is true, so further taps cannot start another
        // logout while the label reads "Signing out…".
        FentatoGhostButton(
            text = if (logoutLoading) "Signing out…" else "Sign out",
            onClick = { vm.logout() },
            enabled = !logoutLoading,
            icon = Icons.Filled.Person,
        )
    }
}

/**
 * Renders one tappable conversation card: a display name, a Direct or Group label, an optional
 * unread badge and a relative update time.
 */
@Composable
private fun RecentChatRow(conversation: UiConversation, onClick: () -> Unit) {
    // The name wins. Without a name the peer's email is used, and without both the row shows
    // "Conversation".
    val displayName = conversation.name ?: conversation.peer?.email ?: "Conversation"
    FentatoCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Initials are the first two characters, uppercased with the English locale so the
            // result does not depend on the device language.
            FentatoAvatar(displayName.take(2).uppercase(Locale.ENGLISH), 40.dp, conversation.type != "direct")
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(displayName, maxLines = 1, style = MaterialTheme.typography.titleSmall)
                // Any type other than exactly "direct" is labelled Group, including unknown
                // values.
                Text(
                    if (conversation.type == "direct") "Direct" else "Group",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Zero or negative counts draw no badge and skip the trailing spacer.
            if (conversation.unreadCount > 0) {
                // The 0.4 threshold picks the badge colour by background brightness. A black
                // background (luminance 0) gets FentatoAurora, and a white one (luminance 1) gets
                // FentatoAuroraLight.
                val onDark = MaterialTheme.colorScheme.background.luminance() < 0.4f
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(if (onDark) fentatoAurora else fentatoAuroraLight)
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(conversation.unreadCount.toString(), style = MaterialTheme.typography.labelMedium, color = Color.White)
                }
                Spacer(Modifier.width(8.dp))
            }
            Text(fentatoRelativeTime(conversation.updatedAt), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Draws a clickable card with a tinted icon square, a title and a one-line subtitle. A count badge
 * is overlaid on the icon when badgeCount is positive.
 */
@Composable
private fun HomeTile(
    icon: ImageVector,
    title: String,
    subtitle: String,
    color: Color,
    badgeCount: Int = 0,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colorScheme = MaterialTheme.colorScheme
    FentatoCard(modifier = modifier.clickable(onClick = onClick)) {
        Column(Modifier.padding(12.dp)) {
            Box(contentAlignment = Alignment.TopStart) {
                // The icon's own colour at 14% alpha fills the square, so each tile's background
                // matches its icon tint.
                Box(
                    modifier = Modifier.size(38.dp).clip(RoundedCornerShape(12.dp)).background(color.copy(alpha = 0.14f)),
                    contentAlignment = Alignment.Center,
                ) { Icon(icon, null, Modifier.size(20.dp), tint = color) }
                if (badgeCount > 0) {
                    // TopEnd alignment inside the outer Box, which takes the 38 dp icon square's
                    // size, puts the badge at the icon's top-right corner. The end padding then
                    // pulls it 8 dp inward.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(end = 8.dp)
                            .clip(CircleShape)
                            .background(if (colorScheme.background.luminance() < 0.4f) fentatoAurora else fentatoAuroraLight)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(badgeCount.toString(), style = MaterialTheme.typography.labelSmall, color = Color.White)
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(title, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(2.dp))
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = colorScheme.onSurfaceVariant, maxLines = 1)
        }
    }
}

/**
 * A when expression has no else branch here, so it compiles only while these five cases cover
 * SipUiState. A new state needs a branch both here and in sipChipTone.
 */
private fun sipChipText(state: SipUiState): String = when (state) {
    is SipUiState.Online -> "SIP online"
    is SipUiState.Registering -> "SIP registering"
    // Connecting and Offline are matched by identity, without is, so they are single objects. The
    // other three cases are matched by type.
    SipUiState.Connecting -> "SIP connecting"
    SipUiState.Offline -> "SIP offline"
    is SipUiState.Failed -> "SIP failed"
}

/**
 * Registering and Connecting share the Warn tone, so only the chip text tells those two apart.
 */
private fun sipChipTone(state: SipUiState): FentatoChipTone = when (state) {
    is SipUiState.Online -> FentatoChipTone.Ok
    is SipUiState.Registering -> FentatoChipTone.Warn
    SipUiState.Connecting -> FentatoChipTone.Warn
    SipUiState.Offline -> FentatoChipTone.Off
    is SipUiState.Failed -> FentatoChipTone.Err
}

/**
 * Formats the full English weekday, the day of month without padding and the full month name,
 * whatever the device locale is. Any exception from formatting yields an empty string, and the
 * header then shows a blank line.
 */
private fun todayLabel(): String =
    try { LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale.ENGLISH)) } catch (_: Exception) { "" }

/**
 * The hour ranges are 0 to 23. Hours 0–5 give night, 6–11 morning and 12–17 afternoon. Hour 18 and
 * later give evening: at 17:59 the hour is 17, which gives afternoon, and at 18:00 it is evening.
 */
private fun greeting(): String {
    val h = LocalTime.now().hour
    return when { h < 6 -> "Good night"; h < 12 -> "Good morning"; h < 18 -> "Good afternoon"; else -> "Good evening" }
}

/**
 * Copies the six fields by position, so their order must match UiConversation's constructor
 * parameters. The view model's chat loader applies this mapping to each listed conversation.
 */
internal fun ConversationResponse.toUi(): UiConversation = UiConversation(id, type, name, peer, unreadCount, updatedAt)
