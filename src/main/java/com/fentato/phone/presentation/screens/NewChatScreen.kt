/*
 * Renders a screen for finding users by email and starting either a direct chat with one of them
 * or a group chat with several. Query, results, selection, busy flag and error all live in
 * NewChatViewModel as state flows, collected here so each change recomposes the screen. User input
 * goes back through onQueryChange and toggleSelection. The two buttons call suspend methods on the
 * view model from a composition-scoped coroutine, and a non-null conversation id returned by
 * either one is handed to onOpenConversation. The group name is the only state held locally rather
 * than in the view model.
 */
package com.fentato.phone.presentation.screens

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fentato.phone.AppContainer
import com.fentato.phone.data.models.chat.UserPublicInfo
import com.fentato.phone.presentation.NewChatViewModel
import com.fentato.phone.presentation.NewChatViewModelFactory
import com.fentato.phone.presentation.components.FentatoAvatar
import com.fentato.phone.presentation.components.FentatoField
import com.fentato.phone.presentation.components.FentatoGhostButton
import com.fentato.phone.presentation.components.FentatoPrimaryButton
import com.fentato.phone.presentation.theme.FentatoDimens
import com.fentato.phone.presentation.theme.FentatoFieldShape
import kotlinx.coroutines.launch

/**
 * New chat screen: search users by email, select 1 to start a direct chat,
 * or select 2+ and enter a group name to create a group chat.
 */
@Composable
fun NewChatScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onOpenConversation: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // viewModel() returns the same instance on every recomposition for the current owner, so the
    // factory passed here is only used the first time the view model is created.
    val viewModel: NewChatViewModel = viewModel(factory = NewChatViewModelFactory(container))
    val query by viewModel.query.collectAsState()
    val results by viewModel.results.collectAsState()
    val selected by viewModel.selected.collectAsState()
    val busy by viewModel.busy.collectAsState()
    val error by viewModel.error.collectAsState()
    // Because this uses remember rather than rememberSaveable, the typed group name is lost when
    // the activity is recreated, while the view-model state is kept.
    var groupName by remember { mutableStateOf("") }
    // Coroutines launched in this scope are cancelled when the screen leaves composition, which
    // also cancels any chat-creation call still running.
    val scope = rememberCoroutineScope()
    val colorScheme = MaterialTheme.colorScheme

    Column(modifier = modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Spacer(modifier = Modifier.height(12.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
            Text("New chat", style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(start = 4.dp))
        }
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = query,
            onValueChange = viewModel::onQueryChange,
            modifier = Modifier.fillMaxWidth().height(FentatoDimens.FieldHeight),
            placeholder = { Text("Search contacts by email…") },
            leadingIcon = { Icon(Icons.Filled.Search, null) },
            trailingIcon = {
                if (query.isNotEmpty()) {
                    // Clearing goes through onQueryChange with an empty string, so the view model
                    // handles it exactly like the user deleting the text, and the clear icon
                    // disappears once query is empty.
                    IconButton(onClick = { viewModel.onQueryChange("") }) {
                        Icon(Icons.Filled.Close, "Clear search", Modifier.size(18.dp),
                            tint = colorScheme.onSurfaceVariant)
                    }
                }
            },
            singleLine = true,
            shape = FentatoFieldShape,
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = colorScheme.surface,
                unfocusedContainerColor = colorScheme.surfaceVariant,
                cursorColor = colorScheme.primary,
                focusedBorderColor = colorScheme.primary,
                unfocusedBorderColor = colorScheme.outlineVariant,
                focusedLeadingIconColor = colorScheme.primary,
                unfocusedLeadingIconColor = colorScheme.onSurfaceVariant,
            ),
        )
        Spacer(Modifier.height(12.dp))
        if (error != null) {
            // The fallback is needed because error is a delegated property, which Kotlin cannot
            // smart-cast to non-null after the check above.
            Text(error ?: "", color = colorScheme.error,
                style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 8.dp))
        }
        // The weight makes the list take whatever height is left, so the group-name field and
        // buttons stay pinned below it.
        LazyColumn(modifier = Modifier.weight(1f)) {
            if (results.isNotEmpty()) {
                item {
                    Text(
                        "Search results · ${results.size}",
                        color = colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.padding(start = 8.dp, end = 8.dp, bottom = 6.dp),
                    )
                }
                // Keying by id keeps each row's identity when the results change; LazyColumn
                // requires keys to be unique, so duplicate ids in results would fail.
                items(results, key = { it.id }) { u ->
                    val isSelected = selected.contains(u.id)
                    // Tapping a row only sends the id to the view model; the checked state comes
                    // back through the collected selection, not from this row.
                    UserRow(u, isSelected, { viewModel.toggleSelection(u.id) })
                }
                item {
                    Text(
                        "Select 2 or more people to create a group chat.",
                        color = colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(16.dp),
                    )
                }
            } else if (query.isNotBlank() && !busy) {
                // This message appears only when there are no results, the query has
                // non-whitespace text and no search is running, so a pending search shows just the
                // spinner.
                item {
                    Text(
                        "No users found",
                        color = colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(16.dp),
                    )
                }
            }
            // This trailing item is always present, so the spinner sits below any results while
            // busy and is an empty padded box otherwise.
            item { Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                if (busy) CircularProgressIndicator()
            } }
        }

        /* ── Group name field (shown when 2+ selected) ──────────────────── */
        if (selected.size >= 2) {
            // The name stays in groupName if the selection drops below two, so the same text comes
            // back when a second person is selected again.
            FentatoField(groupName, { groupName = it }, "Group name",
                Modifier.padding(bottom = 8.dp), focus = true)
        }

        Row(
            Modifier.fillMaxWidth().padding(16.dp).padding(top = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            /* DM button — enabled when exactly 1 user selected */
            FentatoPrimaryButton(
                "Message", {
                    // singleOrNull yields null unless exactly one id is selected, which repeats
                    // the enabled rule inside the click handler itself.
                    val id = selected.singleOrNull() ?: return@FentatoPrimaryButton
                    scope.launch {
                        // A null result leaves the user on this screen, and onOpenConversation is
                        // called only with an id the view model returned.
                        val cid = viewModel.tryStartDirectChat(id)
                        if (cid != null) onOpenConversation(cid)
                    }
                },
                enabled = selected.size == 1 && !busy,
                modifier = Modifier.weight(1f),
            )
            /* Group button — enabled when 2+ users selected and a name is entered */
            FentatoGhostButton("Create group", {
                scope.launch {
                    // The name is read and trimmed when the coroutine runs, so "  Team " is sent
                    // as "Team", and a name of only spaces stops here, matching the isNotBlank
                    // check in enabled.
                    val name = groupName.trim()
                    if (name.isEmpty()) return@launch
                    val cid = viewModel.tryCreateGroup(name)
                    if (cid != null) onOpenConversation(cid)
                }
            }, enabled = selected.size >= 2 && groupName.isNotBlank() && !busy,
            modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Draws one search result as a checkbox, an avatar and an email on a single clickable line. A tap
 * on the row and a tap on the checkbox both call the same onClick, so either one toggles the
 * selection once. The checkbox ignores the value it is given and shows whatever the caller passes
 * back in checked.
 */
@Composable
private fun UserRow(
    info: UserPublicInfo,
    checked: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth().clickable { onClick() }
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = { _ -> onClick() })
        Spacer(modifier = Modifier.width(8.dp))
        FentatoAvatar(initials = info.email.take(2), size = 40.dp)
        Spacer(modifier = Modifier.width(12.dp))
        // With maxLines set to 1 and the weight, a long email is cut to one line in the space left
        // beside the avatar.
        Text(info.email, style = MaterialTheme.typography.titleSmall,
            maxLines = 1, modifier = Modifier.weight(1f))
    }
}
