/*
 * Loads the device list into a StateFlow and runs a two-step revoke. onRevokeClick records a
 * pending id, and confirmRevoke or dismissRevokeDialog resolves it. Revoking the current device
 * logs out, and revoking any other device reloads the list.
 */
package com.fentato.phone.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentato.phone.data.api.userMessage
import com.fentato.phone.data.auth.AuthRepository
import com.fentato.phone.data.auth.AuthSession
import com.fentato.phone.domain.usecase.GetDevicesUseCase
import com.fentato.phone.domain.usecase.RevokeDeviceUseCase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DevicesViewModel(
  private val getDevices: GetDevicesUseCase,
  private val revokeDevice: RevokeDeviceUseCase,
  private val authRepository: AuthRepository,
  private val authSession: AuthSession,
) : ViewModel() {

  private val _state = MutableStateFlow<DevicesUiState>(DevicesUiState.Loading)
  val state: StateFlow<DevicesUiState> = _state.asStateFlow()

  private val _pendingRevokeId = MutableStateFlow<String?>(null)
  val pendingRevokeId: StateFlow<String?> = _pendingRevokeId.asStateFlow()

  /**
   * This is non-null while a revoke runs, and confirmRevoke returns early while it is set, so only
   * one revoke runs at a time.
   */
  private val _revokingId = MutableStateFlow<String?>(null)
  val revokingId: StateFlow<String?> = _revokingId.asStateFlow()

  init {
    load()
  }

  /**
   * Any exception from getDevices becomes Error via userMessage.
   */
  fun load() {
    _state.value = DevicesUiState.Loading
    viewModelScope.launch {
      _state.value =
        try {
          DevicesUiState.Ready(getDevices())
        } catch (e: Exception) {
          DevicesUiState.Error(e.userMessage())
        }
    }
  }

  fun onRevokeClick(deviceId: String) {
    _pendingRevokeId.value = deviceId
  }

  fun dismissRevokeDialog() {
    _pendingRevokeId.value = null
  }

  fun confirmRevoke() {
    val deviceId = _pendingRevokeId.value ?: return
    // The pending id is left in place when this returns early, so the choice is kept.
    if (_revokingId.value != null) return
    _pendingRevokeId.value = null
    _revokingId.value = deviceId

    // The lookup happens before launch; if the state isn't Ready or the id is missing, target is
    // null and the list reloads.
    val current = (_state.value as? DevicesUiState.Ready)?.devices
    val target = current?.firstOrNull { it.device.id == deviceId }

    viewModelScope.launch {
      try {
        revokeDevice(deviceId)
        if (target?.isThisDevice == true) {
          try {
            authRepository.logout()
          } catch (e: Exception) {
            // A failed server logout is ignored; the local session is cleared anyway
          }
          authSession.logout()
        } else {
          load()
        }
      } catch (e: Exception) {
        _state.value = DevicesUiState.Error(e.userMessage())
      } finally {
        // Cleared even after a failure, so later confirms are not blocked.
        _revokingId.value = null
      }
    }
  }
}
