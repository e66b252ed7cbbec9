/*
 * Decodes a conversation from JSON whose snake_case keys map onto camelCase fields, with
 * unreadCount defaulting to 0 when the key is absent.
 */
package com.fentato.phone.data.models.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConversationResponse(
    val id: String,
    @SerialName("type") val type: String,                 // "direct" | "group"
    val name: String?,
    val peer: UserPublicInfo?,
    @SerialName("unread_count") val unreadCount: Int = 0,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
) {
    /**
     * Recomputed from the raw type string on every access, so unrecognised values read as DIRECT.
     */
    val kind: ConversationType get() = ConversationType.fromWire(type)
}
