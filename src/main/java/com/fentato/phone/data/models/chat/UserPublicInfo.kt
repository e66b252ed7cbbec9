/*
 * Holds a user's id and email in a kotlinx-serializable data class.
 */
package com.fentato.phone.data.models.chat

import kotlinx.serialization.Serializable

/**
 * Decoding requires both fields, since neither has a default value.
 */
@Serializable
data class UserPublicInfo(
    val id: String,
    val email: String,
)
