package com.fentato.phone.data.models

// UI model pairing a device with whether it is the current device
data class DeviceUiModel(
    val device: Device,
    val isThisDevice: Boolean
)
