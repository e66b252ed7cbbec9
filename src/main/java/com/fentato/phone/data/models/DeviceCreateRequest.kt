/*
 * Carries the name, platform and required non-null identifier for creating a device, the
 * identifier serialized as device_identifier.
 */
package com.fentato.phone.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceCreateRequest(
    val name: String,
    val platform: String,
    @SerialName("device_identifier") val deviceIdentifier: String
)
