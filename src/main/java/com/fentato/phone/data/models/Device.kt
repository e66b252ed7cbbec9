/*
 * Holds one device record as serialized data, with multi-word properties mapped to snake_case
 * keys.
 */
package com.fentato.phone.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * deviceIdentifier defaults to null, so input lacking that key still decodes.
 */
@Serializable
data class Device(
    val id: String,
    val name: String,
    val platform: String,
    @SerialName("device_identifier") val deviceIdentifier: String? = null,
    @SerialName("is_active") val isActive: Boolean,
    @SerialName("created_at") val createdAt: String,
    @SerialName("last_seen_at") val lastSeenAt: String?
)
