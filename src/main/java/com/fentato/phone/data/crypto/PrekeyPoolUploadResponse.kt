/*
 * Serializable reply holding a device identifier, read from device_id, and an integer count.
 */
package com.fentato.phone.data.crypto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PrekeyPoolUploadResponse(
    @SerialName("device_id") val deviceId: String,
    val count: Int,
)
