/*
 * Holds one chat message decoded by kotlinx.serialization from snake_case JSON keys; the body
 * stays encrypted as ciphertext, tagged with its encryption version number.
 */
package com.fentato.phone.data.models.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Timestamps are kept as unparsed strings, and deletedAt may be null.
 */
@Serializable
data class MessageRead(
    val id: String,
    @SerialName("conversation_id") val conversationId: String,
    @SerialName("sender_device_id") val senderDeviceId: String,
    @SerialName("client_message_id") val clientMessageId: String,
    val ciphertext: String,
    @SerialName("encryption_version") val encryptionVersion: Int,
    @SerialName("sender_user_id") val senderUserId: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("deleted_at") val deletedAt: String?,
)
