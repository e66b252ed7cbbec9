/*
 * Serializable payload of a name plus member ids, the list encoded as member_ids.
 */
package com.fentato.phone.data.models.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupConversationCreate(
    val name: String,
    @SerialName("member_ids") val memberIds: List<String>,
)
