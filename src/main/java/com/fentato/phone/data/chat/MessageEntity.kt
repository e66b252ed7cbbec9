/*
 * Immutable message record holding ciphertext with its encryptionVersion, plus sender,
 * conversation and client ids.
 */
package com.fentato.phone.data.chat

/**
 * Since createdAt follows the defaulted plaintext, leaving plaintext out means passing createdAt
 * by name.
 */
data class MessageEntity(
    val id: String,
    val conversationId: String,
    val senderDeviceId: String,
    val senderUserId: String,
    val clientMessageId: String,
    val ciphertext: String,
    val encryptionVersion: Int,
    val plaintext: String? = null,
    val createdAt: String,
)
