/*
 * Wraps a JSON list of conversations under a single items key.
 */
package com.fentato.phone.data.models.chat

import kotlinx.serialization.Serializable

@Serializable
data class ConversationListResponse(
    val items: List<ConversationResponse>,
)
