package com.fentato.phone.presentation

import com.fentato.phone.data.models.chat.UserPublicInfo

/**
 * Conversación adaptada al estado UI del chat.
 */
data class UiConversation(
    val id: String,
    val type: String,
    /** Nombre mostrado, si lo hay. */
    val name: String?,
    /** Otro participante, si lo hay. */
    val peer: UserPublicInfo?,
    val unreadCount: Int,
    val updatedAt: String,
)
