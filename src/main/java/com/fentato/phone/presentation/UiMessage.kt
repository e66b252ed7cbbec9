package com.fentato.phone.presentation

/**
 * Mensaje adaptado al estado UI del chat.
 *
 * La bandera [isMine] indica si el mensaje es del usuario actual.
 */
data class UiMessage(
    val id: String,
    val text: String,
    val isMine: Boolean,
    val createdAt: String,
)
