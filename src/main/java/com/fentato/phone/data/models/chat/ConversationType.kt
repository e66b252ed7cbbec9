/*
 * Maps conversation type strings to enum values.
 */
package com.fentato.phone.data.models.chat

enum class ConversationType(val wire: String) {
    DIRECT("direct"),
    GROUP("group");

    companion object {
        /**
         * Any unmatched string, such as "channel", yields DIRECT instead of throwing.
         */
        fun fromWire(value: String): ConversationType =
            entries.firstOrNull { it.wire == value } ?: DIRECT
    }
}
