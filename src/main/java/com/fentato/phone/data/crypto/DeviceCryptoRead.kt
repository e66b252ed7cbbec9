/*
 * Holds one device's key record as decoded by kotlinx.serialization, with each property read from
 * the snake_case key named in its SerialName.
 */
package com.fentato.phone.data.crypto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the prekey, signature and registration id accept JSON null; createdAt stays an unparsed
 * string.
 */
@Serializable
data class DeviceCryptoRead(
    @SerialName("device_id") val deviceId: String,
    @SerialName("key_version") val keyVersion: Int,
    @SerialName("identity_public_key") val identityPublicKey: String,
    @SerialName("signed_prekey") val signedPrekey: String?,
    @SerialName("key_signature") val keySignature: String?,
    @SerialName("registration_id") val registrationId: Int?,
    @SerialName("created_at") val createdAt: String,
)
