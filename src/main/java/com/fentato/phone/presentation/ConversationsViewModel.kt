/*
 * Holds the conversation list for the list screen. refresh loads it from the repository and maps
 * each entry to UiConversation, and any message, read, member or conversation event starts another
 * refresh. busy and error are exposed as separate flows beside the list, and connected mirrors the
 * realtime connection state.
 */
package com.fentato.phone.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.fentato.phone.AppContainer
import com.fentato.phone.data.chat.ChatEvent
import com.fentato.phone.data.models.chat.ConversationResponse

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ConversationsViewModel(private val container: AppContainer) : ViewModel() {
    private val repo get() = container.chatRepository

    val uiState = MutableStateFlow<List<UiConversation>>(emptyList())

    val busy = MutableStateFlow(false)

    val error = MutableStateFlow<String?>(null)

    val connected: StateFlow<Boolean> = container.chatRealtime.connected

    /**
     * The load currently running, kept so the next refresh can cancel it.
     */
    private var loading: Job? = null

    init {
        refresh()
        observeRealtime()
    }

    /**
     * Each call cancels a load still running and launches a new one, so an older answer cannot
     * overwrite a newer list. A failure keeps the previous list and still resets busy.
     */
    fun refresh() {
        loading?.cancel()
        loading = viewModelScope.launch {
            busy.value = true
            try {
                val list = repo.listConversations()
                uiState.value = list.map { it.toUi() }
                error.value = null
            } catch (e: Throwable) {
                // Cancellation caused by a newer refresh is rethrown instead of being shown as an
                // error.
                if (e is CancellationException) throw e
                error.value = e.message ?: "Failed to load conversations"
            }
            // Kept out of a finally block so a cancelled load skips it and cannot set busy to
            // false while the newer load is still running.
            busy.value = false
        }
    }

    private fun observeRealtime() {
        viewModelScope.launch {
            container.chatRealtime.events.collect { event ->
                when (event) {
                    is ChatEvent.MessageCreated,
                    is ChatEvent.ReadUpdated,
                    is ChatEvent.MemberAdded,
                    is ChatEvent.MemberRemoved,
                    is ChatEvent.ConversationUpdated -> refresh()
                    // Connection changes alone do not reload the list.
                    ChatEvent.Connected,
                    ChatEvent.Disconnected -> {}
                }
            }
        }
    }

    private fun ConversationResponse.toUi(): UiConversation =
        UiConversation(
            id = id,
            type = type,
            name = name,
            peer = peer,
            unreadCount = unreadCount,
            updatedAt = updatedAt
        )
}
