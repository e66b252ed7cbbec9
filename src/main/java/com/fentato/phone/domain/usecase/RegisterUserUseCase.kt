/*
 * Checks sign-up input and registers the account together with this device, then passes the
 * current user to the session. invoke does not call validate, so callers must check input
 * themselves first.
 */
package com.fentato.phone.domain.usecase

import com.fentato.phone.data.auth.AuthRepository
import com.fentato.phone.data.auth.AuthSession
import com.fentato.phone.data.models.DeviceRegistrationRequest
import java.util.Locale
import java.util.regex.Pattern

class RegisterUserUseCase(
    private val authRepository: AuthRepository,
    private val authSession: AuthSession,
    private val deviceName: () -> String,
    private val localPlatform: () -> String,
    private val deviceId: () -> String,
) {
    /**
     * Returns the message of the first rule that fails, or null if all pass; because the email
     * check runs first, a bad email plus a short password reports only the email.
     */
    fun validate(email: String, password: String, confirmPassword: String): String? {
        val trimmedEmail = email.trim()
        if (trimmedEmail.isEmpty() || !EMAIL_PATTERN.matcher(trimmedEmail).matches()) {
            return "Enter a valid email address."
        }
        if (password.length < MIN_PASSWORD_LENGTH) {
            return "Password must be at least 8 characters."
        }
        if (password != confirmPassword) {
            return "Passwords do not match."
        }
        return null
    }

    suspend operator fun invoke(email: String, password: String) {
        val normalizedEmail = email.trim().lowercase(Locale.ROOT)
        val device = DeviceRegistrationRequest(
            name = deviceName(),
            platform = localPlatform(),
            deviceIdentifier = deviceId(),
        )

        authRepository.register(normalizedEmail, password, device)
        // Fetched only after register returns; if register throws, the session is never notified.
        val user = authRepository.currentUser()
        authSession.onAuthenticated(user)
    }

    companion object {
        const val MIN_PASSWORD_LENGTH = 8
        val EMAIL_PATTERN: Pattern = Pattern.compile("^[A-Za-z0-9+_.%-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")
    }
}
