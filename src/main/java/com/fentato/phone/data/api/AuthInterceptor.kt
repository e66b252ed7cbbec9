package com.fentato.phone.data.api

import com.fentato.phone.data.auth.TokenStore
import kotlin.jvm.Volatile
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * OkHttp interceptor that:
 *  1. Injects `Authorization: Bearer <token>` into every request when an
 *     access token is stored.
 *  2. On HTTP 401 (unless the request already carries the [RETRIED_HEADER]
 *     marker or the path is an auth endpoint) calls [TokenRefresher]
 *     once per failing request. Success → store new tokens + retry once.
 *     Failure → clear store + invoke [onSessionExpired] so the UI can sign out.
 */
class AuthInterceptor(
    private val tokenStore: TokenStore,
    private val refresher: TokenRefresher,
) : Interceptor {

    /** Called when the session can no longer be refreshed. */
    @Volatile
    var onSessionExpired: (() -> Unit)? = null

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()

        val requestBuilder = original.newBuilder()
        // Without a stored token the request goes out with its original headers.
        tokenStore.accessToken()?.let { token ->
            requestBuilder.header("Authorization", "Bearer $token")
        }
        val preflight = requestBuilder.build()

        // A request already retried after a refresh passes straight through, so a second 401
        // cannot start another refresh.
        if (preflight.header(RETRIED_HEADER) != null) {
            return chain.proceed(preflight)
        }
        // Paths containing "/auth/" never trigger a refresh. Their 401 reaches the caller
        // unchanged.
        if (isAuthPath(preflight)) {
            return chain.proceed(preflight)
        }

        val response = chain.proceed(preflight)
        if (response.code != 401) {
            return response
        }

        val refreshed = try {
            // intercept is synchronous, so this OkHttp thread blocks until the refresh finishes.
            // Any exception counts as a failed refresh.
            runBlocking { refresher.refresh().await() }
        } catch (e: Exception) {
            null
        }

        return if (refreshed != null) {
            tokenStore.save(refreshed.accessToken, refreshed.refreshToken)
            // The first response is closed before the retry so its connection is released.
            response.close()
            val retried = preflight.newBuilder()
                .header("Authorization", "Bearer ${refreshed.accessToken}")
                .header(RETRIED_HEADER, "1")
                .build()
            chain.proceed(retried)
        } else {
            try {
                tokenStore.clear()
            } catch (e: Exception) {
                // best-effort wipe
            }
            try {
                onSessionExpired?.invoke()
            } catch (e: Exception) {
                // keep the original 401 for the caller
            }
            // The caller still receives the original 401.
            response
        }
    }

    private fun isAuthPath(request: Request): Boolean =
        request.url.encodedPath.contains("/auth/")

    companion object {
        const val RETRIED_HEADER = "X-Fentato-Refresh-Retried"
    }
}
