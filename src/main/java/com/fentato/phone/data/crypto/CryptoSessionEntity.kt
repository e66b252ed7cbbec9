package com.fentato.phone.data.crypto

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Сессии libsignal (1:1) — ключ = RemoteDeviceId устройства собеседника. */
@Entity(tableName = "crypto_sessions")
data class CryptoSessionEntity(
    @PrimaryKey val remoteDeviceId: String,
    val record: ByteArray,
)
