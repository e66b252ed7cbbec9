/*
 * Serializable payload holding one message id, encoded under the name message_id.
 */
package com.fentato.phone.data.models.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MarkReadRequest(
    @SerialName("message_id") val messageId: String,
)
