/*
 * Wraps the API's sign-in calls and keeps TokenStore in step with them. Register, login and
 * refresh each send a request, save the returned access and refresh tokens, then return the
 * response; if the call throws, nothing is saved. Login and refresh also send the device
 * identifier from deviceIdProvider. Logout runs beforeLogout, sends the stored refresh token to
 * the server, then clears local tokens.
 */
package com.fentato.phone.data.auth

import com.fentato.phone.data.api.FentatoApi
import com.fentato.phone.data.models.DeviceRegistrationRequest
import com.fentato.phone.data.models.LoginRequest
import com.fentato.phone.data.models.LogoutRequest
import com.fentato.phone.data.models.RefreshRequest
import com.fentato.phone.data.models.RegisterRequest
import com.fentato.phone.data.models.TokenResponse
import com.fentato.phone.data.models.User

class AuthRepository(
    private val api: FentatoApi,
    private val tokenStore: TokenStore,
    private val deviceIdProvider: () -> String,
) {
    suspend fun register(email: String, password: String, device: DeviceRegistrationRequest): TokenResponse {
        val response = api.register(
            RegisterRequest(
                email = email.trim().lowercase(),
                password = password,
                device = device,
            ),
        )
        tokenStore.save(response.accessToken, response.refreshToken)
        return response
    }

    suspend fun login(email: String, password: String): TokenResponse {
        val response = api.login(
            LoginRequest(
                email = email.trim().lowercase(),
                password = password,
                deviceIdentifier = deviceIdProvider(),
            ),
        )
        tokenStore.save(response.accessToken, response.refreshToken)
        return response
    }

    suspend fun refresh(): TokenResponse {
        // With no stored refresh token this throws IllegalStateException before any network call.
        val refresh = tokenStore.refreshToken() ?: error("No refresh token stored")
        val response = api.refresh(RefreshRequest(refresh, deviceIdProvider()))
        tokenStore.save(response.accessToken, response.refreshToken)
        return response
    }

    /** Runs first in [logout], while the tokens still work: AppContainer hands it the push token's removal. */
    var beforeLogout: suspend () -> Unit = {}

    suspend fun logout() {
        // The hook runs before clear() so its calls still authenticate; if it throws, logout stops
        // and the tokens remain.
        beforeLogout()
        val refresh = tokenStore.refreshToken()
        try {
            api.logout(LogoutRequest(refresh))
        } catch (e: Exception) {
            // Server-side logout is best effort; local tokens are cleared regardless.
        }
        tokenStore.clear()
    }

    suspend fun currentUser(): User = api.currentUser()

    fun hasTokens(): Boolean = tokenStore.hasTokens()

    fun clearTokens() = tokenStore.clear()
}
