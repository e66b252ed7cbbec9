package com.fentato.phone.presentation.screens

import com.fentato.phone.presentation.UiMessage

/** Rows of a conversation list: day headers and messages. */
sealed interface ChatDisplayItem {
    val key: String

    data class Day(val date: String, val label: String) : ChatDisplayItem {
        /**
         * The prefix keeps day keys apart from message keys unless a message id starts with day_.
         */
        override val key: String get() = "day_$date"
    }

    data class Message(val message: UiMessage) : ChatDisplayItem {
        override val key: String get() = message.id
    }
}
