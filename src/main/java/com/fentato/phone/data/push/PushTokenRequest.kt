/*
 * Serializable request body pairing a device with its push token, sending the identifier as
 * device_id.
 */
package com.fentato.phone.data.push

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PushTokenRequest(
    @SerialName("device_id")
    val deviceId: String,
    val token: String
)
