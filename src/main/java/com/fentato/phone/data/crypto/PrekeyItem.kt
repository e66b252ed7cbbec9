/*
 * Serializable pair of a prekey id and its public key string, under snake_case JSON names.
 */
package com.fentato.phone.data.crypto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PrekeyItem(
    @SerialName("prekey_id") val prekeyId: Int,
    @SerialName("public_key") val publicKey: String,
)
