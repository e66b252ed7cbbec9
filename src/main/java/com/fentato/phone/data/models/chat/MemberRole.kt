package com.fentato.phone.data.models.chat

/**
 * Member role on the wire is the bare lowercase string ("admin" | "member").
 * Unknown values fall back to [MEMBER].
 */
enum class MemberRole(val wire: String) {
    ADMIN("admin"),
    MEMBER("member");

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Admin" also falls back to MEMBER.
         */
        fun fromWire(value: String): MemberRole =
            entries.firstOrNull { it.wire == value } ?: MEMBER
    }
}
