package com.fentato.phone.data.auth

import com.fentato.phone.data.api.ApiException
import com.fentato.phone.data.models.User
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Owns app-level session state and startup validation. Observers watch [state].
 */
class AuthSession(
    private val authRepository: AuthRepository,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow<AuthState>(AuthState.Loading)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    private var validateJob: Job? = null

    /**
     * Call once on app launch: validates existing tokens.
     *
     * Without tokens the state becomes [AuthState.LoggedOut]. Otherwise the
     * current user is fetched; server errors (5xx), timeouts (408) and I/O
     * failures lead to [AuthState.Offline], any other API error to
     * [AuthState.LoggedOut].
     */
    fun startup() {
        // Cancelling the earlier run stops a slower validation from overwriting the state this run
        // sets.
        validateJob?.cancel()
        validateJob = scope.launch {
            // Each call resets to Loading, so a repeated startup shows Loading until the new check
            // ends.
            _state.value = AuthState.Loading
            if (!authRepository.hasTokens()) {
                _state.value = AuthState.LoggedOut
                return@launch
            }
            try {
                val user = authRepository.currentUser()
                _state.value = AuthState.Authenticated(user)
            } catch (e: ApiException) {
                // Only 500..599 and 408 count as Offline; 401 and every other status end as
                // LoggedOut. For example, 503 gives Offline and 404 gives LoggedOut. No branch
                // here clears tokens; only logout does.
                if (e.status == 401) {
                    _state.value = AuthState.LoggedOut
                } else if (e.status in 500..599 || e.status == 408) {
                    _state.value = AuthState.Offline
                } else {
                    _state.value = AuthState.LoggedOut
                }
            } catch (e: IOException) {
                _state.value = AuthState.Offline
            }
        }
    }

    fun logout(reason: String? = null) {
        // Cancelled before clearing, so an in-flight validation can't replace LoggedOut with
        // Authenticated.
        validateJob?.cancel()
        authRepository.clearTokens()
        _state.value = AuthState.LoggedOut
    }

    /** Call after the user signs in. */
    suspend fun onAuthenticated(user: User) {
        _state.value = AuthState.Authenticated(user)
    }

    /**
     * Null in every other state, Offline included.
     */
    fun userOrNull(): User? =
        (_state.value as? AuthState.Authenticated)?.user
}
