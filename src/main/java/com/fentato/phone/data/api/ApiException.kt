package com.fentato.phone.data.api

/**
 * Represents a failed HTTP response from the Fentato API.
 *
 * [status] is the HTTP status code; [body] is the raw response body.
 */
class ApiException(
    val status: Int,
    val body: String?,
) : Exception("API error $status: ${body ?: ""}")
