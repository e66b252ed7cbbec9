/*
 * Wraps the JSON items array of MemberRead entries.
 */
package com.fentato.phone.data.models.chat

import kotlinx.serialization.Serializable

/**
 * items has no default, so the key is required.
 */
@Serializable
data class MemberListResponse(val items: List<MemberRead>)
