/*
 * Returns the signed-in user by delegating directly to the auth repository's lookup.
 */
package com.fentato.phone.domain.usecase

import com.fentato.phone.data.auth.AuthRepository
import com.fentato.phone.data.models.User

class GetCurrentUserUseCase(
    private val authRepository: AuthRepository
) {
    suspend operator fun invoke(): User = authRepository.currentUser()
}
