/*
 * Serializable request body that wraps a list of PrekeyItem values under the field name prekeys.
 */
package com.fentato.phone.data.crypto

import kotlinx.serialization.Serializable

@Serializable
data class PrekeyPoolUploadRequest(
    val prekeys: List<PrekeyItem>,
)
