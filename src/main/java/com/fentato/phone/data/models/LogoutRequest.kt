/*
 * Logout payload; refreshToken serializes as refresh_token and defaults to null.
 */
package com.fentato.phone.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LogoutRequest(
    @SerialName("refresh_token") val refreshToken: String? = null,
)
