/*
 * Pairs a required refresh token with the device identifier, both serialized under snake_case
 * keys.
 */
package com.fentato.phone.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("device_identifier") val deviceIdentifier: String,
)
