/*
 * Checks registration input through the use case, then runs the registration call in a coroutine
 * tied to the ViewModel's lifecycle. Loading and error states are exposed as a read-only
 * StateFlow, and onFieldChange clears any error while the user edits.
 */
package com.fentato.phone.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentato.phone.data.api.userMessage
import com.fentato.phone.domain.usecase.RegisterUserUseCase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Registro: mapea resultados a estados UI.
 */
class RegisterViewModel(
    private val registerUseCase: RegisterUserUseCase,
) : ViewModel() {
    private val _uiState = MutableStateFlow(RegisterUiState())
    val uiState: StateFlow<RegisterUiState> = _uiState.asStateFlow()

    fun onFieldChange() {
        _uiState.update { it.copy(error = null) }
    }

    fun register(email: String, password: String, confirmPassword: String) {
        // Ignores repeat calls while a request is in flight, so a double tap cannot start a second
        // registration.
        if (_uiState.value.loading) return
        // A non-null result is the message to show; validation failures never set loading or reach
        // the use case call.
        val validationError = registerUseCase.validate(email, password, confirmPassword)
        if (validationError != null) {
            _uiState.update { it.copy(error = validationError) }
            return
        }
        // Loading is set before the launch, so the guard above blocks re-entry while the coroutine
        // runs.
        _uiState.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                registerUseCase(email, password)
            } catch (e: Exception) {
                // Any exception from the use case becomes a user-facing message, and clearing
                // loading re-enables the form.
                _uiState.update {
                    it.copy(
                        loading = false,
                        error = e.userMessage(),
                    )
                }
            }
        }
    }
}
