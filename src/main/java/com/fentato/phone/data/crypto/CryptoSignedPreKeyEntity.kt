/*
 * Room row in crypto_signed_prekeys: a byte record keyed by a unique integer preKeyId.
 */
package com.fentato.phone.data.crypto

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "crypto_signed_prekeys")
data class CryptoSignedPreKeyEntity(
    @PrimaryKey val preKeyId: Int,
    val record: ByteArray,
)
