/*
 * Registers this phone as a device and returns the server's Device. The name, platform and
 * identifier come from the supplied functions, which are read on each call rather than at
 * construction.
 */
package com.fentato.phone.domain.usecase

import com.fentato.phone.data.models.Device
import com.fentato.phone.data.repository.DeviceRepository

class CreateDeviceUseCase(
    private val deviceRepository: DeviceRepository,
    private val deviceName: () -> String,
    private val localPlatform: () -> String,
    private val deviceId: () -> String
) {
    suspend operator fun invoke(): Device =
        deviceRepository.createForCurrentIdentity(
            name = deviceName(),
            platform = localPlatform(),
            deviceId = deviceId()
        )
}
