package com.fentato.phone.voip

import java.util.Locale

/**
 * Maps a terminating call's signals (direction, SIP reason, elapsed time) to a single user-facing
 * end-reason line (e.g. "Missed call", "Busy", "No answer").
 *
 * Pure logic with no Android or linphone dependencies.
 */
object CallEndReasons {

    /**
     * A call that never connects is, from the user's point of view:
     * ringing too long (>= 10s) unanswered, or a deliberate decline. Below the threshold reads
     * as declined. The raw sipMessage refines the line when it carries a real signal
     * (cancel / no answer / busy / not-found); otherwise it falls back to the direction and abnormal flag.
     */
    fun resolve(rawMessage: String, abnormal: Boolean, direction: CallDirection, neverEstablished: Boolean, durationMs: Long?): String {
        // The root locale keeps lowercasing independent of the device language.
        val msg = rawMessage.lowercase(Locale.ROOT)
        // Order matters: "cancel" is checked first, so a message mentioning both cancel and busy
        // reads "Cancelled".
        when {
            msg.contains("cancel") -> return "Cancelled"
            msg.contains("no answer") || msg.contains("not answered") || msg.contains("no response") -> return "No answer"
            msg.contains("busy") -> return "Busy"
            msg.contains("not found") || msg.contains("404") -> return "User not found"
        }
        if (neverEstablished) {
            return when (direction) {
                CallDirection.Incoming -> "Missed call"
                // duration null: treat as the full ring elapsed -> "No answer".
                CallDirection.Outgoing -> if ((durationMs ?: NO_ANSWER_THRESHOLD_MS) >= NO_ANSWER_THRESHOLD_MS) "No answer" else "Declined"
            }
        }
        // Reached only when no keyword matched and the call was established.
        return if (abnormal) "Call failed" else "Call ended"
    }

    /**
     * Example: an outgoing call that never connects reads "Declined" at 9_999 ms and "No answer"
     * at 10_000 ms.
     */
    const val NO_ANSWER_THRESHOLD_MS = 10_000L
}
