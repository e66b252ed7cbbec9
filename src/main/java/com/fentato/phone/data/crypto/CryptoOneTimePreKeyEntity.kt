/*
 * Room row in crypto_one_time_prekeys: a byte record keyed by a unique integer preKeyId.
 */
package com.fentato.phone.data.crypto

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "crypto_one_time_prekeys")
data class CryptoOneTimePreKeyEntity(
    @PrimaryKey val preKeyId: Int,
    val record: ByteArray,
)
