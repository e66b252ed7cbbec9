package com.fentato.phone.presentation

/**
 * Estado UI del registro: loading para mostrar indicador
 * y deshabilitar campos; error para mostrar mensaje (campo o backend).
 */
data class RegisterUiState(
    val loading: Boolean = false,
    val error: String? = null,
)
