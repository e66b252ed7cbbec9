/*
 * Renders the in-call screen from three CallViewModel flows: uiState chooses one of three layouts
 * (live call controls, an ended notice, or a connecting cancel button), while isMuted and
 * isSpeaker drive the toggle buttons. A LaunchedEffect keyed on the state runs a local seconds
 * counter, and statusLine adds it to the state's reported seconds to show an mm:ss timer. A second
 * effect calls onDone 2.5 s after an Ended state arrives, and a tap on the ended surface also
 * calls onDone. Every button sends its action back through the view model, and onDone is the only
 * exit to the caller.
 */
package com.fentato.phone.presentation.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.fentato.phone.presentation.CallUiState
import com.fentato.phone.presentation.CallViewModel
import com.fentato.phone.presentation.components.FentatoAvatar
import com.fentato.phone.presentation.components.FentatoRoundCallAction
import com.fentato.phone.presentation.theme.FentatoDimens
import com.fentato.phone.presentation.theme.fentatoCallBackground
import com.fentato.phone.presentation.theme.fentatoNumberStyle
import com.fentato.phone.voip.CallDirection
import kotlinx.coroutines.delay

/**
 * Call surface: a soft branded backdrop, a large avatar, the number, a live timer, and large
 * round icon actions centred horizontally with a red hang-up.
 * Cancel and hang-up share that same red circular control.
 */
@Composable
fun CallScreen(
    callViewModel: CallViewModel,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each flow is collected only while this composable is composed, and every new emission
    // recomposes the screen.
    val uiState by callViewModel.uiState.collectAsState()
    val muted by callViewModel.isMuted.collectAsState()
    val speaker by callViewModel.isSpeaker.collectAsState()

    // Local seconds counter added on top of the established call's reported duration; it restarts
    // at zero whenever the call state changes and only ticks while the call is established.
    val state = uiState
    // remember keeps the counter across recompositions. Because statusLine reads it during
    // composition, each increment recomposes the status text.
    val localTicks = remember { mutableLongStateOf(0L) }
    // When the key differs from the previous state, Compose cancels the running loop and restarts
    // this block. That cancellation is the only thing that stops the otherwise endless while loop.
    LaunchedEffect(state) {
        localTicks.longValue = 0L
        if (state !is CallUiState.Established) return@LaunchedEffect
        // The first increment waits a full second, so the timer starts at the reported value. For
        // example, seconds = 5 shows 00:05 and then 00:06.
        delay(1000)
        while (true) {
            localTicks.longValue += 1
            delay(1000)
        }
    }

    // Auto-dismiss shortly after the call ends so the user sees the "Call ended" beat once.
    // Tapping the ended surface dismisses immediately.
    LaunchedEffect(state) {
        // If the state changes away from Ended within the 2500 ms, this coroutine is cancelled
        // during delay and onDone is not called from here.
        if (state is CallUiState.Ended) {
            delay(2500)
            onDone()
        }
    }

    // Background luminance below 0.4 counts as a dark theme and selects the dark variant of the
    // call backdrop.
    val darkBackdrop = MaterialTheme.colorScheme.background.luminance() < 0.4f
    val isEnded = state is CallUiState.Ended
    // The click handler is attached only in the Ended state, so a stray tap during a live or
    // connecting call does nothing.
    val bgModifier = if (isEnded) {
        modifier.fillMaxSize()
            .background(fentatoCallBackground(darkBackdrop))
            // Once the call has ended, a tap closes the surface without waiting for the delay.
            .clickable(onClickLabel = "Close") { onDone() }
    } else {
        modifier.fillMaxSize()
            .background(fentatoCallBackground(darkBackdrop))
    }
    Column(
        modifier = bgModifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // remote is read from the base CallUiState, so it is available in every state but may be
        // null.
        val remote = state.remote
        // The avatar gets the first two characters of the remote value, for example "+4" from
        // "+441234"; a null remote falls back to "H".
        FentatoAvatar(remote?.take(2) ?: "H", size = FentatoDimens.AvatarLg)
        Spacer(Modifier.size(20.dp))
        // A null or empty remote shows a dash instead of a blank line.
        Text(
            text = if (remote.isNullOrEmpty()) "—" else remote,
            style = fentatoNumberStyle,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.size(8.dp))
        // The status text uses the error colour only for an Ended state flagged abnormal. Every
        // other case uses onSurfaceVariant.
        Text(
            text = statusLine(state, localTicks.longValue),
            style = MaterialTheme.typography.titleMedium,
            color = if (isEnded && state is CallUiState.Ended && state.abnormal) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            textAlign = TextAlign.Center,
        )

        // The when smart-casts state, so the Established branch can read direction. The else
        // branch covers every remaining state, such as a call that is still connecting.
        when (state) {
            is CallUiState.Established -> {
                Spacer(Modifier.size(48.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.Top) {
                    // The label names what a tap will do, while active highlights the current
                    // state. When muted, the button shows MicOff, is highlighted and reads
                    // "Unmute".
                    FentatoRoundCallAction(
                        icon = {
                            Icon(
                                if (muted) Icons.Filled.MicOff else Icons.Filled.Mic,
                                contentDescription = null,
                            )
                        },
                        label = if (muted) "Unmute" else "Mute",
                        active = muted,
                        onClick = { callViewModel.toggleMute() },
                    )
                    // Like mute, this button shows the current speaker state through its icon and
                    // active flag, and names the next action in its label.
                    FentatoRoundCallAction(
                        icon = { Icon(if (speaker) Icons.Filled.VolumeUp else Icons.Filled.VolumeOff, contentDescription = null) },
                        label = if (speaker) "Speaker off" else "Speaker on",
                        active = speaker,
                        onClick = { callViewModel.toggleSpeaker() },
                    )
                    // Hang up calls the same hangup() as the Cancel button in the connecting
                    // branch, so the view model decides what ending means in each phase.
                    FentatoRoundCallAction(
                        icon = { Icon(Icons.Filled.CallEnd, contentDescription = null) },
                        label = "Hang up",
                        active = false,
                        tint = MaterialTheme.colorScheme.error,
                        onClick = { callViewModel.hangup() },
                    )
                }
                Spacer(Modifier.size(24.dp))
                // Direction exists only on Established, so the incoming or outgoing caption is
                // shown only during a live call.
                val direction = if (state.direction == CallDirection.Incoming) "Incoming call" else "Outgoing call"
                Text(
                    direction,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            is CallUiState.Ended -> {
                Spacer(Modifier.size(48.dp))
                Text(
                    "Tap to close",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            else -> {
                // While the call is still connecting, the larger red control cancels it.
                Spacer(Modifier.size(48.dp))
                // This is the only control while connecting, so hangup() is the single way to
                // abandon the attempt from this screen.
                FentatoRoundCallAction(
                    icon = { Icon(Icons.Filled.CallEnd, contentDescription = null) },
                    label = "Cancel",
                    active = false,
                    tint = MaterialTheme.colorScheme.error,
                    size = 80.dp,
                    onClick = { callViewModel.hangup() },
                )
            }
        }
    }
}

/**
 * The ended text uses the state's reason when one is present and "Call ended" otherwise. Any state
 * that is neither Established nor Ended shows "Connecting…".
 */
private fun statusLine(state: CallUiState, localTicks: Long): String = when (state) {
    is CallUiState.Established -> formatDuration(state.seconds + localTicks)
    is CallUiState.Ended -> state.reason ?: "Call ended"
    else -> "Connecting…"
}

private fun formatDuration(totalSeconds: Long): String {
    // Negative totals are clamped to zero, so they show as 00:00.
    val s = totalSeconds.coerceAtLeast(0)
    // Minutes are not carried into hours, so 3725 seconds shows as "62:05".
    return "%02d:%02d".format(s / 60, s % 60)
}
