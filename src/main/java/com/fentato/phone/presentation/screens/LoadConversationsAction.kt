package com.fentato.phone.presentation.screens

import com.fentato.phone.AppContainer
import com.fentato.phone.presentation.UiConversation

private class LoadConversationsAction(
    private val container: AppContainer
) : suspend () -> List<UiConversation> {
    /**
     * Converts each conversation to its UI form, keeping the repository's order.
     */
    override suspend fun invoke(): List<UiConversation> =
        container.chatRepository.listConversations().map { it.toUi() }
}
