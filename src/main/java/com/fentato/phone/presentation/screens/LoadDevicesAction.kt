package com.fentato.phone.presentation.screens

import com.fentato.phone.AppContainer
import com.fentato.phone.data.models.DeviceUiModel

private class LoadDevicesAction(
    private val container: AppContainer
) : suspend () -> List<DeviceUiModel> {
    /**
     * Suspends while the container loads devices; any exception it throws reaches the caller.
     */
    override suspend fun invoke(): List<DeviceUiModel> = container.getDevices()
}
