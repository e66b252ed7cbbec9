package com.fentato.phone.data.push

import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.fentato.phone.data.api.ServerDeviceIdResolver
import com.fentato.phone.data.auth.AuthSession
import com.fentato.phone.data.auth.AuthState
import com.fentato.phone.data.auth.TokenStore
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Keeps this device's FCM token registered with the server while a user is
 * signed in, and removes it from the server on log-out.
 *
 * The last known token is held in memory in [currentToken] so it can be
 * removed on log-out.
 */
class PushTokenManager(
    private val scope: CoroutineScope,
    private val repository: PushRepository,
    private val authSession: AuthSession,
    private val serverDeviceId: ServerDeviceIdResolver,
    private val tokenStore: TokenStore,
) {

    private companion object {
        const val TAG = "PushTokenManager"
        private const val FIREBASE_TOKEN_TIMEOUT_MS = 2_000L
    }

    @Volatile
    private var started = false

    @Volatile
    private var currentToken: String? = null

    fun start() {
        // Only the first call launches the auth-state collector.
        if (started) return
        started = true

        scope.launch {
            authSession.state.collect { authState ->
                when (authState) {
                    is AuthState.Authenticated -> registerCurrent()
                    is AuthState.LoggedOut -> removeCurrent()
                    else -> Unit
                }
            }
        }
    }

    /** Called when FCM issues a new token for this device. */
    fun onNewToken(token: String) {
        currentToken = token
        scope.launch {
            // A token that arrives while signed out is kept in currentToken but not registered.
            if (authSession.state.value !is AuthState.Authenticated) return@launch
            register(token)
        }
    }

    /**
     * Fetches this device's current FCM token from Firebase and registers it,
     * provided credentials are stored.
     */
    private suspend fun registerCurrent() {
        if (!tokenStore.hasTokens()) return

        val token = firebaseToken() ?: return
        currentToken = token
        register(token)
    }

    private suspend fun register(token: String) {
        try {
            repository.registerToken(serverDeviceId.resolve(), token)
            // Logs only the length so the token itself stays out of the log.
            Log.i(TAG, "FCM token registered (len=${token.length})")
        } catch (e: Exception) {
            Log.w(TAG, "FCM token registration failed: ${e.message}")
        }
    }

    suspend fun removeCurrent() {
        val token = currentToken ?: return
        try {
            // Without a resolved server id this returns before the reset below, so currentToken is
            // kept.
            val serverId = serverDeviceId.serverId ?: return
            repository.removeToken(serverId, token)
        } catch (e: Exception) {
            Log.w(TAG, "FCM token removal failed: ${e.message}")
        }
        // Cleared even when removal failed, so a failed removal is not retried on a later log-out.
        currentToken = null
    }

    private suspend fun firebaseToken(): String? = try {
        val deferred = CompletableDeferred<String>()
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    deferred.complete(task.result)
                } else {
                    // A failed task with no exception still fails the deferred, so await throws
                    // and the catch below returns null.
                    deferred.completeExceptionally(task.exception ?: Exception("FCM token task failed"))
                }
            }
        // Gives up after 2 seconds and yields null, so no registration happens; a late result only
        // completes the unused deferred.
        withTimeoutOrNull(FIREBASE_TOKEN_TIMEOUT_MS) { deferred.await() }
    } catch (e: Exception) {
        Log.w(TAG, "FCM token fetch failed: ${e.message}")
        null
    }
}
