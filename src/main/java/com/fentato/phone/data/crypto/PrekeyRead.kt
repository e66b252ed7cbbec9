/*
 * Serializable prekey record that maps snake_case fields to a device id, an integer prekey id and
 * a string public key.
 */
package com.fentato.phone.data.crypto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PrekeyRead(
    @SerialName("device_id") val deviceId: String,
    @SerialName("prekey_id") val prekeyId: Int,
    @SerialName("public_key") val publicKey: String,
)
