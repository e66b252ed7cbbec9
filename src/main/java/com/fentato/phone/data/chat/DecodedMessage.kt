/*
 * Immutable message record that carries nullable readable text instead of ciphertext, along with
 * sender and client ids, a version and an isMine flag.
 */
package com.fentato.phone.data.chat

data class DecodedMessage(
    val id: String,
    val conversationId: String,
    val senderUserId: String,
    val senderDeviceId: String,
    val clientMessageId: String,
    val text: String?,
    val version: Int,
    val createdAt: String,
    val isMine: Boolean,
)
