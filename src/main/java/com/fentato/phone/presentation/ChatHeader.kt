package com.fentato.phone.presentation

import com.fentato.phone.data.models.chat.ConversationType
import com.fentato.phone.data.models.chat.UserPublicInfo

/** Header data for a chat screen. The title falls back from the
 *  conversation name to the peer's e-mail. */
data class ChatHeader(
    val id: String,
    val type: ConversationType,
    val name: String?,
    val peer: UserPublicInfo?,
    val members: List<UiMember> = emptyList()
) {
    val title: String get() = name ?: peer?.email ?: "Conversation"
    /**
     * With no member flagged isSelf, an empty list included, the role defaults to "member", so
     * isAdmin is false.
     */
    val ownRole: String get() = members.firstOrNull { it.isSelf }?.role ?: "member"
    val isAdmin: Boolean get() = ownRole == "admin"
}
