/*
 * Defines the three states of the devices screen: loading, a ready device list, or an error
 * message.
 */
package com.fentato.phone.presentation

import com.fentato.phone.data.models.DeviceUiModel

sealed interface DevicesUiState {
  data object Loading : DevicesUiState
  data class Ready(val devices: List<DeviceUiModel>) : DevicesUiState
  data class Error(val message: String) : DevicesUiState
}
