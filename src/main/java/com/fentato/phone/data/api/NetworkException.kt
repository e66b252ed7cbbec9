/*
 * Wraps a lower-level failure under a fixed "Network error" message.
 */
package com.fentato.phone.data.api

class NetworkException(cause: Throwable) : Exception("Network error", cause)
