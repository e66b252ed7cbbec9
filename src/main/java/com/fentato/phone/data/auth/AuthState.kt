/*
 * Four possible session states, published by AuthSession; only Authenticated carries the signed-in
 * user.
 */
package com.fentato.phone.data.auth

import com.fentato.phone.data.models.User

/** Startup validation outcome. */
sealed interface AuthState {
    data object Loading : AuthState
    data object LoggedOut : AuthState
    data object Offline : AuthState
    data class Authenticated(val user: User) : AuthState
}
