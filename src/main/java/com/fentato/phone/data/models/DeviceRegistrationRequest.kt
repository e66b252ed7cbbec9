/*
 * Holds the name, platform and identifier sent to register a device, with the identifier
 * serialized under the snake_case key device_identifier.
 */
package com.fentato.phone.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceRegistrationRequest(
    val name: String,
    val platform: String,
    @SerialName("device_identifier") val deviceIdentifier: String
)
