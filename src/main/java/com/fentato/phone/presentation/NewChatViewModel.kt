package com.fentato.phone.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentato.phone.AppContainer
import com.fentato.phone.data.models.chat.UserPublicInfo
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * State for the "start a chat with someone new" flow: debounced people search and either opening
 * a direct chat or creating a group from the selected users.
 */
class NewChatViewModel(private val container: AppContainer) : ViewModel() {

    private val repo get() = container.chatRepository

    private val _query = MutableStateFlow("")
    val query = _query.asStateFlow()

    private val _results = MutableStateFlow<List<UserPublicInfo>>(emptyList())
    val results = _results.asStateFlow()

    private val _selected = MutableStateFlow<Set<String>>(emptySet())
    val selected = _selected.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy = _busy.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()

    private var searchJob: Job? = null

    /** Debounced server-side search; selected users no longer in the results are dropped. */
    fun onQueryChange(value: String) {
        _query.value = value
        // Cancelling the previous job drops its pending or running search, so a stale query cannot
        // overwrite newer results.
        searchJob?.cancel()
        // Blank input clears results without a request; the selection is left as it is.
        if (value.isBlank()) {
            _results.value = emptyList()
            return
        }
        searchJob = viewModelScope.launch {
            // 250 ms wait: typing again within it cancels this job before any request is sent.
            delay(250)
            runCatching {
                _results.value = repo.searchUsers(value)
                val keep = _results.value.map { u -> u.id }.toSet()
                _selected.value = _selected.value.filter { id -> id in keep }.toSet()
            }
                .onFailure { if (it is CancellationException) throw it; _error.value = it.message ?: "Search failed" }
        }
    }

    /** Adds the user to the selection, or removes them if already selected. */
    fun toggleSelection(userId: String) {
        _selected.value = if (userId in _selected.value) _selected.value - userId else _selected.value + userId
    }

    /** Open (or get) the 1-1 chat; returns its id, or null with the error set. */
    suspend fun tryStartDirectChat(userId: String): String? = withBusy {
        runCatching { repo.startDirectChat(userId).id }
            .onFailure { _error.value = it.message ?: "Could not open the chat" }
            .getOrNull()
    }

    /** Create a group seeded with the current selection; returns its id, or null with the error set. */
    suspend fun tryCreateGroup(name: String): String? = withBusy {
        // Snapshot taken once, so this request uses the selection as it stood when the call began.
        val ids = _selected.value.toList()
        if (ids.isEmpty()) {
            _error.value = "Select at least one member to share the group with"
            // Returns without a repository call; withBusy still resets busy.
            return@withBusy null
        }
        runCatching { repo.createGroup(name, ids).id }
            .onFailure { _error.value = it.message ?: "Could not create the group" }
            .getOrNull()
    }

    private suspend fun <T> withBusy(block: suspend () -> T): T {
        _busy.value = true
        // The finally resets busy even when the block throws or is cancelled.
        return try {
            block()
        } finally {
            _busy.value = false
        }
    }

    fun clearError() {
        _error.value = null
    }
}
