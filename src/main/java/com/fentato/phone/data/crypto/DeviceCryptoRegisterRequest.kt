/*
 * Serializable request body carrying a device's identity public key, plus an optional signed
 * prekey, signature and registration id, under snake_case JSON names.
 */
package com.fentato.phone.data.crypto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceCryptoRegisterRequest(
    @SerialName("identity_public_key") val identityPublicKey: String,
    @SerialName("signed_prekey") val signedPrekey: String?,
    @SerialName("key_signature") val keySignature: String?,
    @SerialName("registration_id") val registrationId: Int?,
)
