/*
 * Carries email, password and device identifier for login; the identifier serializes under
 * device_identifier.
 */
package com.fentato.phone.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
    @SerialName("device_identifier") val deviceIdentifier: String,
)
