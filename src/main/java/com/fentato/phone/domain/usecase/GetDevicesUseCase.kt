/*
 * Fetches the user's devices and marks which one is this phone, reading the local identity from
 * the supplied functions on each run.
 */
package com.fentato.phone.domain.usecase

import com.fentato.phone.data.models.DeviceUiModel
import com.fentato.phone.data.repository.DeviceRepository

class GetDevicesUseCase(
    private val deviceRepository: DeviceRepository,
    private val localDeviceId: () -> String,
    private val localName: () -> String,
    private val localPlatform: () -> String
) {
    suspend operator fun invoke(): List<DeviceUiModel> {
        val devices = deviceRepository.list()
        // The local values are read only after the list returns.
        return deviceRepository.toUiModels(
            devices = devices,
            localDeviceId = localDeviceId(),
            localName = localName(),
            localPlatform = localPlatform()
        )
    }
}
