/*
 * Immutable snapshot of one chat screen; loading starts true since ChatViewModel begins loading as
 * soon as it is built.
 */
package com.fentato.phone.presentation

data class ChatUiState(
    val conversation: ChatHeader? = null,
    val messages: List<UiMessage> = emptyList(),
    val loading: Boolean = true,
    val sending: Boolean = false,
    val sendingMember: Boolean = false,
    val canLoadOlder: Boolean = false,
    val error: String? = null
)
