/*
 * Pairs a user's id, serialized as "user_id", with that user's DeviceCryptoBatchItem list.
 */
package com.fentato.phone.data.crypto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserDeviceCrypto(@SerialName("user_id") val userId: String, val items: List<DeviceCryptoBatchItem>)
