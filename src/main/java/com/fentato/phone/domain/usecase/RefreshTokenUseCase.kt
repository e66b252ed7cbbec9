package com.fentato.phone.domain.usecase

import com.fentato.phone.data.auth.AuthRepository
import com.fentato.phone.data.auth.AuthSession
import com.fentato.phone.data.models.TokenResponse
import kotlin.coroutines.cancellation.CancellationException

class RefreshTokenUseCase(
    private val authRepository: AuthRepository,
    private val authSession: AuthSession
) {
    /**
     * Any refresh failure clears stored tokens and logs out, returning null instead of throwing;
     * a cancelled caller is not a failure and reaches the caller as it is.
     */
    suspend operator fun invoke(): TokenResponse? =
        try {
            authRepository.refresh()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            authRepository.clearTokens()
            authSession.logout()
            null
        }
}
