/*
 * Immutable record of one conversation: its type, optional name and peer, unread count and string
 * timestamps.
 */
package com.fentato.phone.data.chat

data class ConversationEntity(
    val id: String,
    val type: String,
    val name: String?,
    val peerUserId: String?,
    val peerEmail: String?,
    val unreadCount: Int,
    val createdAt: String,
    val lastMessageAt: String,
)
