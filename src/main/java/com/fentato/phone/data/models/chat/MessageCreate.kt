/*
 * Describes the payload for an outgoing chat message, serialized with snake_case JSON keys.
 */
package com.fentato.phone.data.models.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Callers may omit encryptionVersion and clientCreatedAt; fields left at their defaults reach the
 * JSON only if the Json instance encodes defaults.
 */
@Serializable
data class MessageCreate(
    @SerialName("client_message_id") val clientMessageId: String,
    val ciphertext: String,
    @SerialName("encryption_version") val encryptionVersion: Int = 1,
    @SerialName("client_created_at") val clientCreatedAt: String? = null,
    @SerialName("sender_device_id") val senderDeviceId: String,
)
