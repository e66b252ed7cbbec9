/*
 * Models the call screen as one of six closed states. The shared remote property lets callers read
 * the other party without matching on the state.
 */
package com.fentato.phone.presentation

import com.fentato.phone.voip.CallDirection

sealed interface CallUiState {
    /**
     * Every subclass except Idle overrides remote, so this default getter only runs for Idle and
     * returns null.
     */
    val remote: String? get() = when (this) {
        is Incoming -> remote
        is Outgoing -> remote
        is Ringing -> remote
        is Established -> remote
        is Ended -> remote
        Idle -> null
    }

    data object Idle : CallUiState
    data class Incoming(override val remote: String?) : CallUiState
    data class Outgoing(override val remote: String?) : CallUiState
    data class Ringing(override val remote: String?) : CallUiState
    data class Established(
        override val remote: String?,
        val seconds: Long,
        val muted: Boolean,
        val speaker: Boolean,
        val direction: CallDirection,
    ) : CallUiState

    data class Ended(
        override val remote: String?,
        val reason: String?,
        val abnormal: Boolean,
        val seconds: Long,
    ) : CallUiState
}
