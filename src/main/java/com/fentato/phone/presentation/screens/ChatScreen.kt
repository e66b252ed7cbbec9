/*
 * Renders one conversation: a header, a scrolling message feed with a date separator at each
 * change of day, and a composer at the bottom. The screen reads everything from the conversation's
 * ChatViewModel state and sends every user action (send, load older, delete, rename, remove
 * member, leave) back to that model. The local state is limited to which dialog is open, which
 * message is pending deletion, and the list scroll position. The private helpers at the end turn
 * ISO-8601 offset timestamps into day keys, day labels and HH:mm labels, and return a fallback
 * when parsing fails.
 */
package com.fentato.phone.presentation.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fentato.phone.AppContainer
import com.fentato.phone.data.models.chat.ConversationType
import com.fentato.phone.presentation.ChatHeader
import com.fentato.phone.presentation.ChatViewModel
import com.fentato.phone.presentation.ChatViewModelFactory
import com.fentato.phone.presentation.UiMessage
import com.fentato.phone.presentation.components.FentatoAvatar
import com.fentato.phone.presentation.theme.fentatoAurora
import com.fentato.phone.presentation.theme.fentatoAuroraLight
import com.fentato.phone.presentation.theme.FentatoFieldShape
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Chat detail: a message feed with day separators and a composer.
 * Conversations with members additionally get a details dialog
 * (member list · remove / leave). Long-pressing a message offers to
 * delete it for yourself.
 */
@Composable
fun ChatScreen(
  container: AppContainer,
  conversationId: String,
  onBack: () -> Unit,
  onInfo: () -> Unit = {},
  modifier: Modifier = Modifier,
) {
  // The key includes the conversation id, so each conversation gets its own ViewModel instance in
  // the store. Opening another chat therefore does not reuse the previous chat's state; the
  // factory builds the model with the container and the id.
  val model: ChatViewModel = viewModel(
    key = "chat-$conversationId",
    factory = ChatViewModelFactory(container, conversationId),
  )
  val state by model.state.collectAsState()
  val colors = MaterialTheme.colorScheme
  // Treats a background whose luminance is under 0.4 as dark. This flag chooses between the two
  // gradient brushes, and MessageBubble repeats the same test.
  val isDark = colors.background.luminance() < 0.4f
  var showDetails by remember { mutableStateOf(false) }
  var pendingDelete by remember { mutableStateOf<UiMessage?>(null) }
  val listState = rememberLazyListState()

  // One day header per date change (dates interleaved into the feed),
  // so the list is built as typed items.
  val items = remember(state.messages) {
    // Rebuilt only when the messages list instance changes. Example: two messages on one day and
    // one on the next become Day, Message, Message, Day, Message, which is five items.
    buildList {
      // Starts as null, so the first message always gets a header. Every timestamp that fails to
      // parse shares the key "unknown", so a run of such messages gets one header whose label is
      // empty.
      var lastDay: String? = null
      for (m in state.messages) {
        val day = chatDayKey(m.createdAt)
        if (day != lastDay) {
          add(ChatDisplayItem.Day(day, chatDayLabel(m.createdAt)))
          lastDay = day
        }
        add(ChatDisplayItem.Message(m))
      }
    }
  }
  // This runs again when the newest message changes and jumps to the last item. Older messages
  // loaded at the top, or an update that keeps the newest, do not scroll.
  LaunchedEffect(state.messages.lastOrNull()?.id) {
    // The guard is needed because lastIndex is -1 for an empty list, and scrolling to -1 is not a
    // valid target.
    if (items.isNotEmpty()) listState.animateScrollToItem(items.lastIndex)
  }

  // With no conversation loaded the initials are "C". With a peer email they are its first two
  // characters, or one character if the email is that short. Otherwise they are "G".
  val avatarInitials = state.conversation?.let {
    it.peer?.email?.take(2) ?: "G"
  } ?: "C"

  Column(
    modifier = modifier
      .fillMaxSize()
      .padding(horizontal = 16.dp),
  ) {
    Spacer(Modifier.height(12.dp))
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
      }
      FentatoAvatar(
        initials = avatarInitials, size = 38.dp,
        isGroup = state.conversation?.type == ConversationType.GROUP,
      )
      Spacer(Modifier.width(10.dp))
      Column(modifier = Modifier.weight(1f)) {
        Text(state.conversation?.title ?: "Chat", maxLines = 1, style = MaterialTheme.typography.titleSmall)
        val sub = state.conversation?.let {
          // The member count uses members.size, which includes every listed member.
          if (it.type == ConversationType.GROUP) "Group · ${it.members.size} members" else "Direct"
        } ?: "…"
        Text(sub, style = MaterialTheme.typography.bodySmall, color = colors.onSurfaceVariant)
      }
      // This button always shows and forwards to the caller's onInfo. The second Info button below
      // opens the local details dialog.
      IconButton(onClick = onInfo) { Icon(Icons.Default.Info, contentDescription = "More") }
      // The details button appears only when the conversation has at least one member, so an empty
      // member list hides it.
      if (state.conversation != null && state.conversation!!.members.isNotEmpty()) {
        IconButton(onClick = { showDetails = true }) {
          Icon(Icons.Default.Info, contentDescription = "Group details")
        }
      }
    }
    Spacer(Modifier.height(8.dp))
    Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
      // While loading, the spinner replaces the whole feed. The "Load older" button can still
      // overlay it, because that button sits in the same Box.
      if (state.loading) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
          CircularProgressIndicator()
        }
      } else {
        LazyColumn(
          state = listState,
          verticalArrangement = Arrangement.spacedBy(6.dp),
          contentPadding = PaddingValues(top = 8.dp, bottom = 8.dp),
        ) {
          // Keys come from each display item and must be unique across the list, because
          // LazyColumn rejects duplicate keys. Stable keys also keep scroll position steady when
          // older messages are prepended.
          items(
            count = items.size,
            key = { items[it].key },
          ) { index ->
            when (val item = items[index]) {
              is ChatDisplayItem.Day -> DayChip(item.label)
              is ChatDisplayItem.Message -> MessageBubble(
                message = item.message,
                onLongClick = { pendingDelete = item.message },
              )
            }
          }
        }
      }
      // The button is drawn after the list in the same Box, so it floats over the top of the feed
      // instead of taking a row.
      if (state.canLoadOlder) {
        TextButton(
          onClick = { model.loadOlder() },
          modifier = Modifier.align(Alignment.TopCenter).padding(top = 8.dp),
        ) { Text("Load older") }
      }
    }
    Column(
      modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
    ) {
      // Any error text sits directly above the composer and stays until the model clears
      // state.error.
      state.error?.let {
        Text(
          it,
          modifier = Modifier.padding(bottom = 8.dp),
          style = MaterialTheme.typography.bodySmall,
          color = colors.error,
        )
      }
      // The composer owns its own draft text; only the final string reaches model.send.
      MessageComposer(
        isSending = state.sending,
        isDark = isDark,
        onSend = { model.send(it) },
      )
    }
  }

  if (showDetails) {
    GroupDetailsDialog(
      header = state.conversation,
      onDismiss = { showDetails = false },
      onRename = { model.renameGroup(it) },
      onRemoveMember = { model.removeMember(it) },
      onLeave = {
        model.leave()
        showDetails = false
        onBack()
      },
    )
  }

  // Long-press a message → delete for you.
  pendingDelete?.let { message ->
    AlertDialog(
      onDismissRequest = { pendingDelete = null },
      title = { Text("Delete for you?") },
      text = { Text("This message will be removed from your view only.") },
      confirmButton = {
        TextButton(onClick = { model.deleteMessage(message.id); pendingDelete = null }) {
          Text("Delete")
        }
      },
      dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("Cancel") } },
    )
  }
}

/** Centered day separator pill ("Today" / "Yesterday" / "d MMM yyyy"). */
@Composable
private fun DayChip(label: String, modifier: Modifier = Modifier) {
  val colors = MaterialTheme.colorScheme
  // The outer Box fills the row width only so the pill can be centred; the pill itself wraps its
  // label.
  Box(modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
    Box(
      modifier = Modifier
        .clip(CircleShape)
        .background(colors.surfaceVariant)
        .padding(horizontal = 12.dp, vertical = 4.dp),
    ) { Text(label, style = MaterialTheme.typography.labelMedium, color = colors.onSurfaceVariant) }
  }
}

/**
 * combinedClickable needs this opt-in. The empty onClick leaves taps with no action, so only a
 * long press does anything.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageBubble(
  message: UiMessage,
  onLongClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val colors = MaterialTheme.colorScheme
  val isDark = colors.background.luminance() < 0.4f
  // The small 4dp corner marks the sender side: bottom-end for own messages and bottom-start for
  // others.
  val shape = if (message.isMine) {
    RoundedCornerShape(
      topStart = 16.dp,
      topEnd = 16.dp,
      bottomEnd = 4.dp, bottomStart = 16.dp,
    )
  } else {
    RoundedCornerShape(
      topStart = 16.dp,
      topEnd = 16.dp,
      bottomEnd = 16.dp, bottomStart = 4.dp,
    )
  }
  // Own bubbles take the aurora gradient.
  val bubbleBrush = if (isDark) fentatoAurora else fentatoAuroraLight
  Row(
    modifier = modifier
      .fillMaxWidth()
      .combinedClickable(onClick = {}, onLongClick = onLongClick),
    horizontalArrangement = if (message.isMine) Arrangement.End else Arrangement.Start,
  ) {
    // Own bubbles use a transparent Surface, and the gradient is painted by the inner Box, which
    // is clipped to the same shape so the brush follows the rounded corners.
    Surface(
      shape = shape,
      color = if (message.isMine) Color.Transparent else colors.surfaceVariant,
      modifier = Modifier.padding(horizontal = 16.dp),
    ) {
      Box(
        modifier = Modifier
          .clip(shape)
          .then(if (message.isMine) Modifier.background(bubbleBrush) else Modifier)
          .padding(horizontal = 12.dp, vertical = 8.dp),
      ) {
        Column {
          Text(
            text = message.text,
            style = MaterialTheme.typography.bodyLarge,
            color = if (message.isMine) Color.White else colors.onSurfaceVariant,
          )
          // HH:mm under each bubble, right-aligned on its edge.
          chatTimeLabel(message.createdAt).takeIf { it.isNotEmpty() }?.let { time ->
            Text(
              text = time,
              style = MaterialTheme.typography.labelSmall,
              color = if (message.isMine) Color.White.copy(alpha = 0.7f)
              else colors.onSurfaceVariant.copy(alpha = 0.7f),
              modifier = Modifier.align(Alignment.End).padding(top = 2.dp),
            )
          }
        }
      }
    }
  }
}

/** Message input plus a circular gradient send key that shows a
 *  spinner while a send is in flight. */
@Composable
private fun MessageComposer(
  isSending: Boolean,
  onSend: (String) -> Unit,
  isDark: Boolean,
  modifier: Modifier = Modifier,
) {
  val colors = MaterialTheme.colorScheme
  // The draft lives only in this composable, so it is lost when the composer leaves composition.
  var text by remember { mutableStateOf("") }
  Row(
    modifier = modifier.fillMaxWidth(),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The field is disabled during a send, so the draft cannot be edited until state.sending turns
    // false again.
    OutlinedTextField(
      value = text,
      onValueChange = { text = it },
      modifier = Modifier.weight(1f),
      enabled = !isSending,
      placeholder = { Text("Message") },
      maxLines = 4,
      shape = FentatoFieldShape,
      colors = OutlinedTextFieldDefaults.colors(
        focusedContainerColor = colors.surfaceVariant,
        unfocusedContainerColor = colors.surfaceVariant,
        cursorColor = colors.primary,
        focusedBorderColor = colors.primary,
        unfocusedBorderColor = colors.outlineVariant,
        focusedLabelColor = colors.primary,
      ),
    )
    Spacer(Modifier.width(10.dp))
    // Both a non-blank draft and no send in progress are required. The text is sent untrimmed, so
    // surrounding spaces and newlines are kept.
    val canSend = text.isNotBlank() && !isSending
    Surface(
      onClick = {
        if (text.isNotBlank()) {
          onSend(text)
          text = ""
        }
      },
      enabled = canSend,
      shape = CircleShape,
      color = Color.Transparent,
      modifier = Modifier
        .size(48.dp)
        .background(if (isDark) fentatoAurora else fentatoAuroraLight, CircleShape),
    ) {
      Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
        if (isSending) {
          CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color.White,
          )
        } else {
          Icon(
            Icons.AutoMirrored.Filled.Send,
            contentDescription = "Send",
            tint = Color.White,
            modifier = Modifier.size(21.dp),
          )
        }
      }
    }
  }
}

@Composable
private fun GroupDetailsDialog(
  header: ChatHeader?,
  onRename: (String) -> Unit,
  onRemoveMember: (String) -> Unit,
  onLeave: () -> Unit,
  onDismiss: () -> Unit,
) {
  var editing by remember { mutableStateOf(false) }
  // The name is seeded once from header.name. Cancel restores the current header name, while a
  // header change during editing does not reset the field.
  var name by remember { mutableStateOf(header?.name.orEmpty()) }
  AlertDialog(
    onDismissRequest = onDismiss,
    title = { Text(if (editing) "Rename group" else header?.title ?: "Group") },
    text = {
      if (editing) {
        OutlinedTextField(
          value = name,
          onValueChange = { name = it },
          label = { Text("Group name") },
          modifier = Modifier.fillMaxWidth(),
          singleLine = true,
        )
      } else {
        Column {
          Text("Members", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
          Spacer(Modifier.height(8.dp))
          header?.members?.forEach { m ->
            Row(
              modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              Text(
                text = (m.email ?: m.userId) + if (m.role == "admin") " (admin)" else "",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
              )
              // Remove is offered only to admins and never on the viewer's own row.
              if (header.isAdmin && !m.isSelf) {
                IconButton(onClick = { onRemoveMember(m.userId) }) {
                  Icon(Icons.Default.Delete, contentDescription = "Remove member")
                }
              }
            }
          }
        }
      }
    },
    confirmButton = {
      if (editing) {
        // Saves the trimmed name and returns to the member view. Save is disabled while the name
        // is blank.
        TextButton(onClick = { onRename(name.trim()); editing = false }, enabled = name.isNotBlank()) {
          Text("Save")
        }
        TextButton(onClick = { editing = false; name = header?.name.orEmpty() }) { Text("Cancel") }
      } else {
        // Rename appears only when isAdmin is true, but Leave is offered to every member.
        if (header?.isAdmin == true) TextButton(onClick = { editing = true }) { Text("Rename") }
        TextButton(onClick = onLeave) { Text("Leave") }
        TextButton(onClick = onDismiss) { Text("Close") }
      }
    },
  )
}

// -- Chat timestamp helpers --

private fun chatDayKey(iso: String): String = try {
  // toLocalDate keeps the calendar date at the timestamp's own offset rather than converting it to
  // the device zone. The key is the ISO date string, which groups messages by that date.
  OffsetDateTime.parse(iso).toLocalDate().toString()
} catch (_: Exception) {
  "unknown"
}

/**
 * Returns an empty label for an unparseable timestamp. Otherwise it compares the date with the
 * device's current date: "Today", "Yesterday", or a day number, short English month and four-digit
 * year.
 */
private fun chatDayLabel(iso: String): String {
  val date = try {
    OffsetDateTime.parse(iso).toLocalDate()
  } catch (_: Exception) {
    return ""
  }
  val today = LocalDate.now()
  return when (date) {
    today -> "Today"
    today.minusDays(1) -> "Yesterday"
    else -> DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH).format(date)
  }
}

/**
 * Formats the time at the timestamp's own offset as a 24-hour value with zero padding, so nine
 * past five in the morning becomes "05:09". An unparseable value returns an empty string.
 */
private fun chatTimeLabel(iso: String): String = try {
  val time = OffsetDateTime.parse(iso).toLocalTime()
  "%02d:%02d".format(time.hour, time.minute)
} catch (_: Exception) {
  ""
}
