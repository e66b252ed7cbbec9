/*
 * Shows the chat list from ConversationsViewModel. It collects four flows (conversations, busy,
 * error, connected) and picks between a spinner, an empty state and a lazy list, with a
 * Live/Offline chip above and a New chat button below. ConversationRow turns one UiConversation
 * into a card with avatar, title, relative time and unread pill. Taps are passed up by
 * conversation id; the screen itself never starts a load.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fentato.phone.AppContainer
import com.fentato.phone.presentation.ConversationsViewModel
import com.fentato.phone.presentation.ConversationsViewModelFactory
import com.fentato.phone.presentation.UiConversation
import com.fentato.phone.presentation.components.FentatoAvatar
import com.fentato.phone.presentation.components.FentatoCard
import com.fentato.phone.presentation.components.FentatoChip
import com.fentato.phone.presentation.components.FentatoChipTone
import com.fentato.phone.presentation.components.FentatoEmpty
import com.fentato.phone.presentation.components.FentatoPrimaryButton
import com.fentato.phone.presentation.components.fentatoRelativeTime
import com.fentato.phone.presentation.theme.fentatoAurora

/** The chat list; the view model reloads it itself on live events. */
@Composable
fun ConversationsScreen(
    container: AppContainer,
    onConversationClick: (String) -> Unit,
    onNewChat: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // viewModel() returns the instance already stored for this owner. The factory is used only
    // when the model is first created, so a different container on a later call does not replace
    // it.
    val vm: ConversationsViewModel = viewModel(factory = ConversationsViewModelFactory(container))
    val conversations by vm.uiState.collectAsState()
    val busy by vm.busy.collectAsState()
    val error by vm.error.collectAsState()
    val connected by vm.connected.collectAsState()

    Column(modifier.fillMaxSize().padding(horizontal = 20.dp).padding(bottom = 100.dp)) {
        Spacer(Modifier.height(16.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Chats", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // Both the chip's label and its tone follow connected.
            FentatoChip(if (connected) "Live" else "Offline", if (connected) FentatoChipTone.Ok else FentatoChipTone.Off)
        }
        // Any error line is shown above the list, even when conversations are already on screen.
        error?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(12.dp))
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The spinner appears only when the list is empty and busy. A reload with items
            // already present keeps showing them, with no spinner.
            if (conversations.isEmpty()) {
                if (busy) CircularProgressIndicator()
                else FentatoEmpty(Icons.AutoMirrored.Filled.Chat, "No conversations yet.", "Start one with New chat.")
            } else {
                LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Rows are keyed by id, so their state follows a conversation when the list
                    // reorders. LazyColumn requires these keys to be unique.
                    items(conversations, key = { it.id }) { c -> ConversationRow(c) { onConversationClick(c.id) } }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        FentatoPrimaryButton("New chat", onNewChat)
    }
}

@Composable
private fun ConversationRow(conversation: UiConversation, onClick: () -> Unit) {
    // The title falls back from the name, to the peer's email, to the literal "Conversation".
    val title = conversation.name ?: conversation.peer?.email ?: "Conversation"
    FentatoCard(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The initials are the title's first two characters uppercased, for example "alice@…"
            // gives "AL". Any type other than "direct" gets the group plate.
            FentatoAvatar(title.take(2).uppercase(), 40.dp, conversation.type != "direct")
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, maxLines = 1, style = MaterialTheme.typography.titleSmall)
                // If updatedAt does not parse, fentatoRelativeTime returns "", so the row shows an
                // empty second line.
                Text(
                    fentatoRelativeTime(conversation.updatedAt),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (conversation.unreadCount > 0) {
                // Clipping to CircleShape with wider horizontal than vertical padding turns the
                // badge into a pill, so multi-digit counts fit.
                Box(Modifier.clip(CircleShape).background(fentatoAurora).padding(horizontal = 8.dp, vertical = 3.dp)) {
                    Text(conversation.unreadCount.toString(), style = MaterialTheme.typography.labelMedium, color = Color.White)
                }
            }
        }
    }
}
