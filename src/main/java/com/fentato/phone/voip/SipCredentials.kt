/*
 * Holds one SIP login; SipAccountManager.configure compares all four fields to decide whether to
 * re-apply it.
 */
package com.fentato.phone.voip

data class SipCredentials(
    val username: String,
    val password: String,
    val domain: String,
    val transport: String,
)
