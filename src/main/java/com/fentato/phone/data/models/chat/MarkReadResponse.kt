/*
 * Reply to a mark-read request, mapping snake_case JSON keys onto Kotlin properties.
 */
package com.fentato.phone.data.models.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so a missing key fails decoding; updated_at stays raw text.
 */
@Serializable
data class MarkReadResponse(
    @SerialName("conversation_id") val conversationId: String,
    @SerialName("message_id") val messageId: String,
    @SerialName("updated_at") val updatedAt: String,
)
