/*
 * Declares the suspend operations the app uses for conversations, membership, messages and user
 * search. Every call must run inside a coroutine. `ChatApi` maps each operation to one HTTP
 * request and throws `ApiException` on a non-2xx status. The default values for message page size
 * (50) and search size (20) live here, and overriding implementations inherit them.
 */
package com.fentato.phone.data.api

import com.fentato.phone.data.models.chat.ConversationListResponse
import com.fentato.phone.data.models.chat.ConversationResponse
import com.fentato.phone.data.models.chat.MarkReadResponse
import com.fentato.phone.data.models.chat.MemberRead
import com.fentato.phone.data.models.chat.MessageCreate
import com.fentato.phone.data.models.chat.MessageRead
import com.fentato.phone.data.models.chat.PaginatedMessages
import com.fentato.phone.data.models.chat.UserPublicInfo

/**
 * Transport for the conversation, message and user-search APIs. Production binds to [ChatApi].
 */
interface ChatTransport {
    // Conversations
    suspend fun listConversations(): ConversationListResponse
    /**
     * Takes the other user's id and returns the resulting conversation.
     */
    suspend fun startDirectChat(userId: String): ConversationResponse
    /**
     * The group name and initial member ids are sent together in one request.
     */
    suspend fun createGroup(name: String, memberIds: List<String>): ConversationResponse
    suspend fun getConversation(id: String): ConversationResponse
    /**
     * Returns the updated conversation.
     */
    suspend fun renameGroup(id: String, name: String): ConversationResponse
    /**
     * Returns nothing. With `ChatApi`, any response body is ignored and failure surfaces only as
     * an exception.
     */
    suspend fun leaveConversation(id: String)
    /**
     * Returns the plain list of members, not a response wrapper.
     */
    suspend fun listMembers(conversationId: String): List<MemberRead>
    /**
     * Returns the member record that was created for `userId`.
     */
    suspend fun addMember(conversationId: String, userId: String): MemberRead
    /**
     * Removes `userId` from `conversationId`. Success carries no result.
     */
    suspend fun removeMember(conversationId: String, userId: String)

    // Messages
    suspend fun getMessages(
        conversationId: String,
        limit: Int = 50,
        before: String? = null,
    ): PaginatedMessages
    /**
     * Returns the message as stored by the server.
     */
    suspend fun sendMessage(conversationId: String, message: MessageCreate): MessageRead
    /**
     * `messageId` marks how far the conversation has been read.
     */
    suspend fun markRead(conversationId: String, messageId: String): MarkReadResponse

    // User search
    suspend fun searchUsers(query: String, limit: Int = 20): List<UserPublicInfo>
}
