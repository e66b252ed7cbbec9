package com.fentato.phone.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentato.phone.data.auth.AuthRepository
import com.fentato.phone.data.auth.AuthSession
import com.fentato.phone.voip.SipAccountManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Home: recent chats and the devices summary (linked, active), each loaded once from its provider;
 * null / empty until loaded, and kept so if the provider throws. Sign-out as in ProfileViewModel.
 */
class HomeViewModel(
    private val authRepository: AuthRepository,
    private val authSession: AuthSession,
    private val sipAccountManager: SipAccountManager,
    private val conversationsProvider: suspend () -> List<UiConversation>,
    private val devicesSummaryProvider: suspend () -> Pair<Int, Int>,
) : ViewModel() {
    val logoutLoading = MutableStateFlow(false)

    private val _recentChats = MutableStateFlow<List<UiConversation>>(emptyList())
    val recentChats: StateFlow<List<UiConversation>> = _recentChats

    private val _devicesSummary = MutableStateFlow<Pair<Int, Int>?>(null)
    val devicesSummary: StateFlow<Pair<Int, Int>?> = _devicesSummary

    init {
        viewModelScope.launch { runCatching { conversationsProvider().take(3) }.onSuccess { _recentChats.value = it } }
        viewModelScope.launch { runCatching { devicesSummaryProvider() }.onSuccess { _devicesSummary.value = it } }
    }

    fun logout() {
        if (logoutLoading.value) return
        logoutLoading.value = true
        viewModelScope.launch {
            // Local sign-out proceeds even if the server call fails.
            try {
                authRepository.logout()
            } catch (e: Exception) {
            }
            sipAccountManager.clear()
            authSession.logout()
        }
    }
}
