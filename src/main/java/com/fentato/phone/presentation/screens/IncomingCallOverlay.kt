/*
 * Shows a full-screen incoming-call screen that vibrates and animates pulsing rings while it is in
 * composition, and passes the user's choice to CallViewModel. Decline calls decline and then
 * onDone. Accept calls accept directly when RECORD_AUDIO is already held; otherwise it starts a
 * permission request, and the launcher callback calls accept once per request. The isResultHandled
 * flag is shared between the Accept button, which clears it before each launch, and that callback,
 * which sets it.
 */
package com.fentato.phone.presentation.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.fentato.phone.presentation.CallViewModel
import com.fentato.phone.presentation.components.FentatoAvatar
import com.fentato.phone.presentation.components.FentatoRoundCallAction
import com.fentato.phone.presentation.theme.FentatoDimens
import com.fentato.phone.presentation.theme.fentatoCallBackground
import com.fentato.phone.presentation.theme.fentatoNumberStyle

/**
 * Full-screen incoming call UI.
 */
@Composable
fun IncomingCallOverlay(
    callViewModel: CallViewModel,
    callerName: String?,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Read again on every recomposition rather than remembered, so it reflects the permission
    // state at the most recent recomposition.
    val granted = context.checkRecordAudioPermission() == PackageManager.PERMISSION_GRANTED
    var isResultHandled by remember { mutableStateOf(false) }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        // Accept only once per permission request, whatever the result
        if (!isResultHandled) {
            isResultHandled = true
            // The handled flag is set before accept so that a repeated callback for the same
            // request cannot accept twice; the flag only clears when the Accept button launches a
            // new request.
            callViewModel.accept()
        }
    }

    // Vibrate while the overlay is showing
    DisposableEffect(Unit) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        if (vibrator?.hasVibrator() == true) {
            try {
                // The timings alternate off and on, starting with off: 0 ms delay, 500 ms buzz,
                // 500 ms pause. Repeat index 0 loops the pattern from the start until cancel is
                // called.
                vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 500, 500), 0))
            } catch (e: Exception) {
                // Ignore vibrator errors
            }
        }
        // Runs when the overlay leaves composition, so the looping vibration stops with the
        // screen. Any exception from cancel is swallowed.
        onDispose {
            try {
                vibrator?.cancel()
            } catch (e: Exception) {}
        }
    }

    // Relative luminance runs from 0 for black to 1 for white. A background at 0.3 counts as dark
    // and one at 0.5 as light; the result selects the call background colour.
    val isDarkBackground = MaterialTheme.colorScheme.background.luminance() < 0.4f
    val colorScheme = MaterialTheme.colorScheme

    val infinite = rememberInfiniteTransition(label = "ring")
    // The value climbs from 0 to 1 over 1400 ms, then jumps back to 0 because of
    // RepeatMode.Restart, which drives the repeating ring fade.
    val pulse by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1400), RepeatMode.Restart),
        label = "pulse",
    )

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(fentatoCallBackground(isDarkBackground)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "Incoming call",
            color = colorScheme.primary,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.size(28.dp))
        // The three children are stacked and centred: the larger ring, then the smaller ring, then
        // the avatar drawn on top.
        Box(contentAlignment = Alignment.Center) {
            // Pulsing rings that fade out as the pulse advances
            Box(
                modifier = Modifier
                    .size(118.dp)
                    .clip(CircleShape)
                    .border(1.5.dp, colorScheme.primary.copy(alpha = 0.35f * (1f - pulse)))
            )
            // The inner ring starts brighter than the outer one. At pulse 0.5 its alpha is 0.55 ×
            // 0.5 = 0.275, against 0.175 for the outer ring, and both reach 0 at the end of each
            // cycle.
            Box(
                modifier = Modifier
                    .size(96.dp)
                    .clip(CircleShape)
                    .border(1.5.dp, colorScheme.primary.copy(alpha = 0.55f * (1f - pulse)))
            )
            // Uses the first two characters of the name, so "Alice" gives "Al"; a null name falls
            // back to "H".
            FentatoAvatar(
                initials = callerName?.take(2) ?: "H",
                size = FentatoDimens.AvatarLg,
            )
        }

        Spacer(Modifier.size(24.dp))
        // A null or empty name is shown as a dash.
        Text(
            text = callerName?.takeIf { it.isNotEmpty() } ?: "—",
            textAlign = TextAlign.Center,
            style = fentatoNumberStyle,
        )
        Spacer(Modifier.size(8.dp))
        Text(
            text = "Fentato Phone",
            color = colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.size(64.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(56.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // decline runs before onDone, so the view model is updated before the caller reacts to
            // the overlay finishing.
            FentatoRoundCallAction(
                { Icon(Icons.Filled.Close, contentDescription = null) },
                "Decline",
                false,
                colorScheme.error,
                76.dp,
                onClick = {
                    callViewModel.decline()
                    onDone()
                },
            )
            FentatoRoundCallAction(
                { Icon(Icons.Filled.Call, contentDescription = null) },
                "Accept",
                false,
                colorScheme.tertiary,
                76.dp,
                onClick = {
                    if (granted) {
                        // Permission is already held, so the launcher is skipped and the call is
                        // accepted immediately.
                        callViewModel.accept()
                    } else {
                        // If permission isn't granted, reset the handled flag
                        // when the user attempts a new request
                        isResultHandled = false
                        // Opens the system permission dialog. The answer arrives asynchronously in
                        // the launcher callback, which then calls accept.
                        launcher.launch(Manifest.permission.RECORD_AUDIO)
                    }
                },
            )
        }
    }
}

/**
 * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED, and the overlay compares the
 * result against PERMISSION_GRANTED.
 */
private fun Context.checkRecordAudioPermission(): Int =
    checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)
