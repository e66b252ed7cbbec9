/*
 * Turns any failure into user-facing text. HTTP statuses get specific messages, network and I/O
 * errors share one message, and everything else is generic.
 */
package com.fentato.phone.data.api

import java.io.IOException

/** User-facing messages for failed API calls. */
fun Throwable.userMessage(): String = when (this) {
    is ApiException -> when (status) {
        401 -> "Invalid email or password."
        403 -> "Not allowed."
        404 -> "Resource not found."
        // Both 400 and 422 map to the same validation message.
        400, 422 -> "Invalid input. Please check your data."
        409 -> "This already exists."
        in 500..599 -> "Server temporarily unavailable. Please try again later."
        else -> "Something went wrong. Please try again."
    }
    is NetworkException -> "Check your internet connection."
    is IOException -> "Check your internet connection."
    else -> "Something went wrong. Please try again."
}
