package com.fentato.phone.presentation.components

import java.time.Duration
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Short age of an ISO-8601 timestamp ("now", "5m", "3h", "2d", else "4 Mar"); "" when it does not parse. */
fun fentatoRelativeTime(iso: String): String = try {
    val time = OffsetDateTime.parse(iso)
    val minutes = Duration.between(time, OffsetDateTime.now()).toMinutes()
    when {
        minutes < 1 -> "now"
        minutes < 60 -> "${minutes}m"
        minutes < 24 * 60 -> "${minutes / 60}h"
        minutes < 7 * 24 * 60 -> "${minutes / (24 * 60)}d"
        else -> time.format(DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH))
    }
} catch (_: Exception) { "" }
