package com.fentato.phone.data.crypto

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Room database holding the chat crypto sessions, pre-keys and sender keys.
 */
@Database(
    entities = [
        CryptoSessionEntity::class,
        CryptoOneTimePreKeyEntity::class,
        CryptoSignedPreKeyEntity::class,
        CryptoSenderKeyEntity::class,
    ],
    version = 1,
    exportSchema = true,
)
/**
 * Any schema change to the listed entities needs the version raised together with a matching
 * migration.
 */
abstract class ChatCryptoDatabase : RoomDatabase() {
    abstract fun chatCryptoDao(): ChatCryptoDao

    companion object {
        const val NAME = "fentato_chat_crypto.db"
    }
}
