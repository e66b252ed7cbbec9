/*
 * Serializable payload holding a single user id, encoded under the name user_id.
 */
package com.fentato.phone.data.models.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DirectConversationCreate(
    @SerialName("user_id") val userId: String,
)
