package com.fentato.phone.presentation

/**
 * Login screen state: loading while a sign-in runs; message is the validation or backend error.
 */
data class LoginUiState(
    val loading: Boolean = false,
    val message: String? = null,
)
