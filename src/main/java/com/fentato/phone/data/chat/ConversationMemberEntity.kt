/*
 * Immutable record tying one user to one conversation, with a role, an optional email and string
 * join and leave times.
 */
package com.fentato.phone.data.chat

data class ConversationMemberEntity(
    val memberKey: String,
    val conversationId: String,
    val userId: String,
    val email: String?,
    val role: String,
    val joinedAt: String,
    val leftAt: String?,
)
