/*
 * Validates sign-in input, then logs in, loads the user and hands it to the session, in that
 * order.
 */
package com.fentato.phone.domain.usecase

import com.fentato.phone.data.auth.AuthRepository
import com.fentato.phone.data.auth.AuthSession
import java.util.Locale

class LoginUseCase(
    private val authRepository: AuthRepository,
    private val authSession: AuthSession
) {
    /**
     * Returns the first error message, or null if the input passes. The email is trimmed but the
     * password is not.
     */
    fun validate(email: String, password: String): String? = when {
        email.trim().isEmpty() -> "Enter your email."
        password.isEmpty() -> "Enter your password."
        else -> null
    }

    suspend operator fun invoke(email: String, password: String) {
        val normalizedEmail = email.trim().lowercase(Locale.ROOT)
        authRepository.login(normalizedEmail, password)
        val user = authRepository.currentUser()
        authSession.onAuthenticated(user)
    }
}
