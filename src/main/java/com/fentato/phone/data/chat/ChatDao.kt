/*
 * Declares the chat store's database operations over three tables: conversations, messages and
 * members. Inserts overwrite on a key conflict. Reads return conversations and messages newest
 * first, with messages in pages. Deletes empty the conversation table, remove one message, or
 * remove one conversation's members.
 */
package com.fentato.phone.data.chat

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ChatDao {
    /**
     * REPLACE deletes the conflicting row and then inserts the new one, so every column is
     * rewritten from the entity rather than merged with what was stored.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertConversation(entity: ConversationEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertMessage(entity: MessageEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertMessages(entities: List<MessageEntity>)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertMember(entity: ConversationMemberEntity)

    /**
     * The order follows the stored lastMessageAt text, so it is newest first only as far as the
     * timestamp strings sort that way.
     */
    @Query("SELECT * FROM chat_conversations ORDER BY lastMessageAt DESC")
    suspend fun listConversations(): List<ConversationEntity>

    // An empty [before] returns the newest page; otherwise only ids below [before].
    @Query("SELECT * FROM chat_messages WHERE conversationId = :conversationId AND (:before = '' OR id < :before) ORDER BY createdAt DESC, id DESC LIMIT :limit")
    suspend fun listMessages(conversationId: String, before: String, limit: Int): List<MessageEntity>

    @Query("SELECT plaintext FROM chat_messages WHERE id = :id")
    suspend fun plaintextFor(id: String): String?

    @Query("SELECT * FROM chat_messages WHERE conversationId = :conversationId ORDER BY createdAt DESC, id DESC")
    suspend fun latestMessage(conversationId: String): MessageEntity?

    @Query("SELECT * FROM chat_members WHERE conversationId = :conversationId")
    suspend fun listMembers(conversationId: String): List<ConversationMemberEntity>

    @Query("DELETE FROM chat_conversations")
    suspend fun clearConversations()

    @Query("DELETE FROM chat_messages WHERE id = :id")
    suspend fun deleteMessage(id: String)

    @Query("DELETE FROM chat_members WHERE conversationId = :conversationId")
    suspend fun clearMembers(conversationId: String)
}
