package com.fentato.phone.data.api

import com.fentato.phone.data.models.TokenResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

/**
 * Single-flight refresh: callers that ask for a refresh while one is still running share that
 * refresh and await the same result.
 */
class TokenRefresher(
    private val refreshCall: suspend () -> TokenResponse,
) {
    /**
     * With SupervisorJob, one failed refresh does not cancel the scope, so later refreshes can
     * still start; the failure reaches callers through await.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var inFlight: Deferred<TokenResponse>? = null

    @Synchronized
    fun refresh(): Deferred<TokenResponse> {
        val current = inFlight
        // A completed or cancelled refresh is never shared; a new one starts.
        if (current != null && current.isActive) return current
        val new = scope.async { refreshCall() }
        inFlight = new
        new.invokeOnCompletion {
            synchronized(this) {
                // Cleared only if no newer refresh has replaced it.
                if (inFlight === new) inFlight = null
            }
        }
        return new
    }
}
