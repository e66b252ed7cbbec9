package com.fentato.phone.presentation.screens

import com.fentato.phone.data.models.DeviceUiModel
import com.fentato.phone.presentation.DevicesViewModel

internal class RevokeClickAction(
    private val item: DeviceUiModel,
    private val viewModel: DevicesViewModel
) : () -> Unit {
    override fun invoke() {
        // Clicks on inactive devices do nothing, so only active devices reach revoke.
        if (item.device.isActive) viewModel.onRevokeClick(item.device.id)
    }
}
