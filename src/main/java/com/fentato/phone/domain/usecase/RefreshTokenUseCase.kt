package com.fentato.phone.domain.usecase

import com.fentato.phone.data.auth.AuthRepository
import com.fentato.phone.data.auth.AuthSession
import com.fentato.phone.data.models.TokenResponse

class RefreshTokenUseCase(
    private val authRepository: AuthRepository,
    private val authSession: AuthSession
) {
    /**
     * Any refresh failure clears stored tokens and logs out, returning null instead of throwing.
     */
    suspend operator fun invoke(): TokenResponse? =
        try {
            authRepository.refresh()
        } catch (e: Exception) {
            authRepository.clearTokens()
            authSession.logout()
            null
        }
}
