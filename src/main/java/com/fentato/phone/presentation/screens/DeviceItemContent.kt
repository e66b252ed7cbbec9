package com.fentato.phone.presentation.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.fentato.phone.data.models.DeviceUiModel
import com.fentato.phone.presentation.DevicesViewModel

private class DeviceItemContent(
    private val items: List<Any?>,
    private val viewModel: DevicesViewModel,
    private val revokingIdDelegate: State<String?>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry in items must be a DeviceUiModel, or this cast throws.
        val item = items[index] as DeviceUiModel
        // Reading the state here makes rows recompose when the revoking id changes.
        val isRevoking = revokingIdDelegate.value == item.device.id
        // Remembered per item and view model so recompositions reuse one click action.
        val onRevoke = remember(item, viewModel) { RevokeClickAction(item, viewModel) }
        DeviceItem(item, isRevoking, onRevoke)
    }
}
