package com.fentato.phone.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentato.phone.data.api.userMessage
import com.fentato.phone.domain.usecase.LoginUseCase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Owns the login screen's form state and drives [LoginUseCase].
 *
 * Validation is done by [LoginUseCase.validate] before any sign-in call is made.
 */
class LoginViewModel(private val loginUseCase: LoginUseCase) : ViewModel() {

    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    /** Clears a stale error once the user starts correcting the form. */
    fun onEmailChange(email: String) {
        _uiState.update { it.copy(message = null) }
    }

    fun onPasswordChange(password: String) {
        _uiState.update { it.copy(message = null) }
    }

    /** Validate, then try to sign in. Ignored while a call is already in flight. */
    fun login(email: String, password: String) {
        // A second tap while a sign-in is running returns here, so only one call is in flight at a
        // time.
        if (_uiState.value.loading) return
        // A validation error is shown and no sign-in call is made.
        loginUseCase.validate(email, password)?.let { error ->
            _uiState.update { it.copy(message = error) }
            return
        }

        // Set before launching, so the guard above sees loading straight away.
        _uiState.update { it.copy(loading = true, message = null) }
        viewModelScope.launch {
            try {
                loginUseCase(email, password)
            } catch (e: Exception) {
                // API failures become a user-readable message.
                _uiState.update { it.copy(loading = false, message = e.userMessage()) }
            }
        }
    }
}
