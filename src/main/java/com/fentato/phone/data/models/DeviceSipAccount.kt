/*
 * Holds a device's SIP extension, credentials and server settings, decoded by
 * kotlinx.serialization with the password, host, port and transport read from snake_case sip_
 * keys.
 */
package com.fentato.phone.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceSipAccount(
    val extension: String,
    val username: String,
    @SerialName("sip_password") val sipPassword: String,
    @SerialName("sip_host") val sipHost: String,
    @SerialName("sip_port") val sipPort: Int,
    @SerialName("sip_transport") val sipTransport: String
)
