package com.fentato.phone.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentato.phone.AppContainer
import com.fentato.phone.data.chat.ChatEvent
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Sum of the conversations' unread counts for the home tile and the bottom bar badge. Reloaded on
 * every live event but Disconnected (Connected comes after each sign-in); a failed load keeps the
 * last value.
 */
class FentatoUnreadViewModel(private val container: AppContainer) : ViewModel() {
    private val _unreadTotal = MutableStateFlow(0)
    val unreadTotal: StateFlow<Int> = _unreadTotal
    private var loading: Job? = null

    init {
        refresh()
        viewModelScope.launch {
            container.chatRealtime.events.collect { if (it != ChatEvent.Disconnected) refresh() }
        }
    }

    /** Cancels a load still running, so an older answer cannot overwrite a newer total. */
    private fun refresh() {
        loading?.cancel()
        loading = viewModelScope.launch {
            runCatching { container.chatRepository.listConversations().sumOf { it.unreadCount } }
                .onSuccess { _unreadTotal.value = it }
        }
    }
}
