/*
 * Revokes one device by identifier through the repository; its exceptions reach the caller.
 */
package com.fentato.phone.domain.usecase

import com.fentato.phone.data.repository.DeviceRepository

class RevokeDeviceUseCase(
    private val deviceRepository: DeviceRepository,
) {
    suspend operator fun invoke(deviceId: String) {
        deviceRepository.revoke(deviceId)
    }
}
