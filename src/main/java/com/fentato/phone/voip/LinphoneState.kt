package com.fentato.phone.voip

/** Lifecycle of the Linphone [LinphoneManager]'s core. */
sealed interface LinphoneState {
    /**
     * Initial state, and the state again after shutdown.
     */
    data object Uninitialized : LinphoneState
    data object Initializing : LinphoneState
    data object Ready : LinphoneState
    /**
     * Holds the exception message, or fixed text when it had none.
     */
    data class Failed(val reason: String) : LinphoneState
}
