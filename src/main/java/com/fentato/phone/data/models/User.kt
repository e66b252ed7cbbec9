/*
 * Represents a user account as JSON, with snake_case keys such as email_verified mapped to
 * camelCase properties.
 */
package com.fentato.phone.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class User(
    val id: String,
    val email: String,
    @SerialName("email_verified") val emailVerified: Boolean,
    @SerialName("is_active") val isActive: Boolean,
    @SerialName("created_at") val createdAt: String
)
