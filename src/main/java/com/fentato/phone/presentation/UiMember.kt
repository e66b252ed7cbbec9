package com.fentato.phone.presentation

/**
 * Miembro de una conversación adaptado para la UI.
 *
 * @property userId ID del usuario.
 * @property email Email del usuario (puede ser null).
 * @property role Rol del usuario en la conversación.
 * @property isSelf true si este miembro es el usuario actual.
 */
data class UiMember(
    val userId: String,
    val email: String?,
    val role: String,
    val isSelf: Boolean,
)
