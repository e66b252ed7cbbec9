/*
 * Holds one chat member record decoded from JSON, mapping its snake_case keys to Kotlin
 * properties.
 */
package com.fentato.phone.data.models.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MemberRead(
    @SerialName("user_id") val userId: String,
    val email: String?,
    val role: String,
    @SerialName("joined_at") val joinedAt: String,
    @SerialName("left_at") val leftAt: String?,
) {
    /**
     * Parsed again on each access; any unrecognized role string maps to MEMBER rather than
     * failing.
     */
    val memberRole: MemberRole get() = MemberRole.fromWire(role)
}
