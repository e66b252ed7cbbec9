package com.fentato.phone.presentation

import com.fentato.phone.data.chat.DecodedMessage
import com.fentato.phone.data.crypto.PeerNotReadyException
import com.fentato.phone.data.models.chat.MemberRead

/**
 * Null text becomes an empty string, so the UI never receives null.
 */
private fun DecodedMessage.toUi(): UiMessage = UiMessage(
    id = id,
    text = text ?: "",
    isMine = isMine,
    createdAt = createdAt
)

/**
 * isSelf marks only the member whose userId matches ownUserId.
 */
private fun MemberRead.toUi(ownUserId: String): UiMember = UiMember(
    userId = userId,
    email = email,
    role = role,
    isSelf = userId == ownUserId
)

private fun Throwable.friendly(): String = when (this) {
    is PeerNotReadyException -> "The other device isn't registered yet — try again."
    else -> message ?: "Something went wrong"
}
