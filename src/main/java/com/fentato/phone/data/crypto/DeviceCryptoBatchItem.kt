/*
 * Holds one device's key data as a serializable data class, mapping snake_case JSON keys onto
 * Kotlin properties.
 */
package com.fentato.phone.data.crypto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the prekey, signature and registration id may be null; with default Json settings, every
 * key must still be present because no property has a default.
 */
@Serializable
data class DeviceCryptoBatchItem(
    @SerialName("device_id") val deviceId: String,
    @SerialName("key_version") val keyVersion: Int,
    @SerialName("identity_public_key") val identityPublicKey: String,
    @SerialName("signed_prekey") val signedPrekey: String?,
    @SerialName("key_signature") val keySignature: String?,
    @SerialName("registration_id") val registrationId: Int?,
    @SerialName("created_at") val createdAt: String,
    @SerialName("device_name") val deviceName: String,
)
