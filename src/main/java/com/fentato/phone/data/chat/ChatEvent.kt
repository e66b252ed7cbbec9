package com.fentato.phone.data.chat

/**
 * An event pushed by the chat server.
 *
 * Events are *signals*: they carry IDs, not message content. A [MessageCreated] only
 * tells us that there is a new message in a conversation.
 */
sealed class ChatEvent {
    /** A new message exists in [conversationId]. */
    data class MessageCreated(
        val conversationId: String,
        val messageId: String,
        val senderUserId: String,
        val senderDeviceId: String,
    ) : ChatEvent()

    /**
     * Like other events, this carries only IDs, not message content.
     */
    data class ReadUpdated(
        val conversationId: String,
        val userId: String,
        val messageId: String,
    ) : ChatEvent()

    data class MemberAdded(
        val conversationId: String,
        val userId: String,
    ) : ChatEvent()

    data class MemberRemoved(
        val conversationId: String,
        val userId: String,
    ) : ChatEvent()

    /**
     * The name is nullable, so handlers must accept an update without one.
     */
    data class ConversationUpdated(
        val conversationId: String,
        val name: String?,
    ) : ChatEvent()

    /**
     * Carries no data, so one shared instance serves every occurrence.
     */
    data object Connected : ChatEvent()

    data object Disconnected : ChatEvent()
}
