/*
 * Wraps a list of messages with a nullable nextBefore string read from next_before.
 */
package com.fentato.phone.data.models.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaginatedMessages(
    val items: List<MessageRead>,
    @SerialName("next_before") val nextBefore: String?,
)
