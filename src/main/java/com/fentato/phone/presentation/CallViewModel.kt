package com.fentato.phone.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentato.phone.voip.CallPhase
import com.fentato.phone.voip.CallSnapshot
import com.fentato.phone.voip.LinphoneManager
import com.fentato.phone.voip.SipSession
import com.fentato.phone.voip.SipUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Dialer and call UI over [LinphoneManager.currentCall]. Mute and speaker are this model's own
 * switches, pushed to Linphone on toggle.
 */
class CallViewModel(
    private val linphone: LinphoneManager,
    sipSession: SipSession,
) : ViewModel() {
    val sipState: StateFlow<SipUiState> = sipSession.state

    private val _isMuted = MutableStateFlow(false)
    val isMuted: StateFlow<Boolean> = _isMuted
    private val _isSpeaker = MutableStateFlow(false)
    val isSpeaker: StateFlow<Boolean> = _isSpeaker

    val uiState: StateFlow<CallUiState> = combine(linphone.currentCall, _isMuted, _isSpeaker) { snap, muted, speaker ->
        snap?.toUi(muted, speaker) ?: CallUiState.Idle
    }.stateIn(viewModelScope, SharingStarted.Eagerly, CallUiState.Idle)

    val incomingVisible: StateFlow<Boolean> = uiState.map { it is CallUiState.Incoming }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Outgoing, ringing, established and ended calls show the call screen. */
    val callScreenVisible: StateFlow<Boolean> = uiState.map { it !is CallUiState.Idle && it !is CallUiState.Incoming }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    fun dial(number: String) = linphone.dial(number)

    fun accept() = linphone.accept()

    fun decline() = linphone.decline()

    fun hangup() = linphone.hangup()

    fun toggleMute() {
        _isMuted.value = !_isMuted.value
        linphone.setMuted(_isMuted.value)
    }

    fun toggleSpeaker() {
        _isSpeaker.value = !_isSpeaker.value
        linphone.setSpeaker(_isSpeaker.value)
    }

    /** The ended call has been shown: back to Idle; mute is per call, the speaker route stays. */
    fun done() {
        linphone.clearCallUi()
        _isMuted.value = false
    }
}

/** Seconds are counted from establishedAtMs at mapping time, so a re-emitted state (mute, speaker)
 *  carries the current duration. */
private fun CallSnapshot.toUi(muted: Boolean, speaker: Boolean): CallUiState = when (phase) {
    CallPhase.Idle -> CallUiState.Idle
    CallPhase.Incoming -> CallUiState.Incoming(remoteUsername)
    CallPhase.Outgoing -> CallUiState.Outgoing(remoteUsername)
    CallPhase.Ringing -> CallUiState.Ringing(remoteUsername)
    CallPhase.Established -> CallUiState.Established(
        remoteUsername,
        establishedAtMs?.let { ((System.currentTimeMillis() - it) / 1000).coerceAtLeast(0) } ?: establishedForSeconds ?: 0,
        muted,
        speaker,
        direction,
    )
    CallPhase.Ended -> CallUiState.Ended(remoteUsername, endReason, endedAbnormally, establishedForSeconds ?: 0)
}
