package com.fentato.phone.voip

/**
 * The current call's display fields.
 *
 * The duration, start time, end reason and abnormal flag are optional and default to
 * null / false.
 */
data class CallSnapshot(
    val phase: CallPhase,
    val direction: CallDirection,
    val remoteUsername: String?,
    val remoteAddress: String?,
    val establishedForSeconds: Long? = null,
    val establishedAtMs: Long? = null,
    val endReason: String? = null,
    val endedAbnormally: Boolean = false,
)
