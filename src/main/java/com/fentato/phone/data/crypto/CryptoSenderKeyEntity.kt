package com.fentato.phone.data.crypto

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Sender-key состояния групп. */
@Entity(tableName = "crypto_sender_keys")
data class CryptoSenderKeyEntity(
    @PrimaryKey val groupKey: String,
    val record: ByteArray,
)
