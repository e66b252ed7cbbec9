package com.fentato.phone.voip

/**
 * SIP registration state exposed to the UI.
 */
sealed interface SipUiState {
    /** Extension this state refers to, when known. */
    val extension: String?

    /** True only when this extension can originate calls. */
    val canCall: Boolean get() = this is Online

    data object Offline : SipUiState {
        override val extension: String? get() = null
    }

    data object Connecting : SipUiState {
        override val extension: String? get() = null
    }

    /**
     * Registering still carries an extension but cannot call. Only Online enables canCall.
     */
    data class Registering(override val extension: String) : SipUiState
    data class Online(override val extension: String) : SipUiState
    /**
     * The extension may be null.
     */
    data class Failed(override val extension: String?, val reason: String) : SipUiState
}
