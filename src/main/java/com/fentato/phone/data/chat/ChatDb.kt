/*
 * A Room database over the conversation, message and member tables at schema version 3, reached
 * through chatDao.
 */
package com.fentato.phone.data.chat

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [ConversationEntity::class, MessageEntity::class, ConversationMemberEntity::class],
    version = 3,
    exportSchema = false,
)
abstract class ChatDb : RoomDatabase() {
    abstract fun chatDao(): ChatDao
    companion object { const val NAME = "fentato_chat.db" }
}
