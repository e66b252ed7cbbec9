/*
 * Serializable payload holding only a nullable conversation name.
 */
package com.fentato.phone.data.models.chat

import kotlinx.serialization.Serializable

@Serializable
data class ConversationUpdate(
    val name: String?,
)
