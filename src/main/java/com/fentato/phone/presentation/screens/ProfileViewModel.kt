/*
 * Holds profile-screen state: a device count loaded once at creation, and a flag that guards
 * sign-out. logout runs the server, SIP and local session steps in that order, and only the server
 * step is allowed to fail.
 */
package com.fentato.phone.presentation.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.fentato.phone.data.auth.AuthRepository
import com.fentato.phone.data.auth.AuthSession
import com.fentato.phone.voip.SipAccountManager

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ProfileViewModel(
    private val authRepository: AuthRepository,
    private val authSession: AuthSession,
    private val sipAccountManager: SipAccountManager,
    private val deviceCountProvider: suspend () -> Int,
) : ViewModel() {
    val logoutLoading = MutableStateFlow(false)
    private val _deviceCount = MutableStateFlow<Int?>(null)
    val deviceCount: StateFlow<Int?> = _deviceCount

    init {
        viewModelScope.launch {
            // If the provider throws, deviceCount stays null rather than showing a count.
            runCatching { deviceCountProvider() }
                .onSuccess { _deviceCount.value = it }
        }
    }

    fun logout() {
        // A second call while the flag is set is ignored. Nothing here resets the flag, so this
        // instance performs logout at most once.
        if (logoutLoading.value) return
        logoutLoading.value = true
        viewModelScope.launch {
            // Local sign-out proceeds even if the server call fails
            try {
                authRepository.logout()
            } catch (e: Exception) {
            }
            // These run after the server attempt whatever its outcome, clearing SIP state before
            // the local session.
            sipAccountManager.clear()
            authSession.logout()
        }
    }
}
