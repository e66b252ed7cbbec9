/*
 * Request body naming one user to add.
 */
package com.fentato.phone.data.models.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encodes as a single user_id key.
 */
@Serializable
data class MemberAdd(@SerialName("user_id") val userId: String)
