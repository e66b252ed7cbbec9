package com.fentato.phone.data.models

import kotlinx.serialization.Serializable

/**
 * The device is sent nested under "device", with its own snake_case keys.
 */
@Serializable
data class RegisterRequest(
    val email: String,
    val password: String,
    val device: DeviceRegistrationRequest,
)
