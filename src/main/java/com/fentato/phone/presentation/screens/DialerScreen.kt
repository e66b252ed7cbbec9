/*
 * Renders a phone dialer in Compose, driven by the SIP state flow of a CallViewModel. The typed
 * number lives in remembered state: pad keys append to it up to a fixed length, and the backspace
 * button trims it. The call button goes through startCall, which either dials at once or asks for
 * the microphone first. If it asks, the permission launcher's callback places the call. The SIP
 * state sets the status chip's text (through sipBadgeText) and its tone, the pad's opacity,
 * whether the call button is enabled, and the status line under it.
 */
package com.fentato.phone.presentation.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.fentato.phone.presentation.CallViewModel
import com.fentato.phone.presentation.components.FentatoChip
import com.fentato.phone.presentation.components.FentatoCallButton
import com.fentato.phone.presentation.components.FentatoChipTone
import com.fentato.phone.presentation.components.FentatoKeyPad
import com.fentato.phone.presentation.theme.fentatoNumberDisplay
import com.fentato.phone.voip.SipUiState

import kotlin.text.dropLast
import kotlin.text.take

/**
 * Only shown as a subtitle. This screen does not itself check typed numbers against these ranges.
 */
private val FENTATO_DIAL_HINT = "Fentato extension (20000–29999) or short number (100–9000)"
/**
 * The pad handler cuts the string with take after appending. With 16 digits already typed,
 * pressing "5" yields the same 16 digits, so the extra key is dropped.
 */
private const val MAX_DIAL_LEN = 16
/**
 * Labels handed to the pad in this order. Each one is appended to the number exactly as written,
 * so "*" and "#" become part of the dialed string.
 */
private val KEYS = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#")

/**
 * Dialer: header with SIP status chip, number display, 12-key pad
 * and a FentatoCallButton.
 */
@Composable
fun DialerScreen(
    callViewModel: CallViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // collectAsState recomposes the screen on every new SIP state. The chip, the pad opacity, the
    // call button's enabled flag and the status text all read this one value.
    val sipState by callViewModel.sipState.collectAsState()
    val context = LocalContext.current
    // remember keeps the number across recompositions only. The number is not saved as instance
    // state, so it is lost if the activity is recreated.
    var number by remember { mutableStateOf("") }

    // Recomputed on each recomposition, so after a grant the next click takes the direct dial
    // path. The click uses the value from the last composition.
    val hasAudioPermission =
        context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
    // The callback runs when the permission dialog returns. If the microphone was granted it dials
    // the number held at that moment, not the one captured when the launcher was created.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted -> if (granted) callViewModel.dial(number) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp)
            .padding(bottom = 100.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(16.dp))

        // ── Header ──────────────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                )
            }
            Column(
                modifier = Modifier.padding(start = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Dialer",
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    text = FENTATO_DIAL_HINT,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.weight(1f))
            // The chip label and its tone both come from the same state. This keeps the text and
            // the colour consistent.
            val sipText = sipBadgeText(sipState)
            // Exhaustive when without else: a new SipUiState subtype will not compile here or in
            // sipBadgeText until it is handled. Connecting and Offline are matched as objects, the
            // others by type.
            val tone = when (sipState) {
                is SipUiState.Online -> FentatoChipTone.Ok
                is SipUiState.Registering, SipUiState.Connecting -> FentatoChipTone.Warn
                SipUiState.Offline -> FentatoChipTone.Off
                is SipUiState.Failed -> FentatoChipTone.Err
            }
            FentatoChip(text = sipText, tone = tone)
        }

        // ── Number display ───────────────────────────────────────────────
        // Fills remaining space, pushing the number display toward the bottom
        Spacer(Modifier.weight(1f))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = number.ifEmpty { " " },
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
                style = fentatoNumberDisplay,
            )
            // The delete button exists only while there is text to delete. An empty number shows
            // no button.
            if (number.isNotEmpty()) {
                IconButton(onClick = { number = number.dropLast(1) }) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Backspace,
                        contentDescription = "Delete",
                    )
                }
            }
        }

        // The pad stays usable even when SIP cannot call. canCall only fades it to 55% opacity,
        // and the real gate is the call button's enabled flag.
        Spacer(Modifier.height(20.dp))

        // ── Key pad ──────────────────────────────────────────────────────
        FentatoKeyPad(
            keys = KEYS,
            onKey = { key ->
                if (key == "⌫") number = number.dropLast(1)
                else number = (number + key).take(MAX_DIAL_LEN)
            },
            modifier = Modifier
                .fillMaxWidth()
                .alpha(if (sipState.canCall) 1f else 0.55f),
        )

        Spacer(Modifier.height(18.dp))

        // ── Call button + status ─────────────────────────────────────────
        Column(
            modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Enabled only when something is typed and the SIP state allows calls. The click
            // passes the current number and the permission flag by value.
            FentatoCallButton(
                onClick = { startCall(hasAudioPermission, callViewModel, permissionLauncher, number) },
                enabled = number.isNotEmpty() && sipState.canCall,
            )
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Default.Call,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.size(6.dp))
                // Tracks canCall only, so a Registering or Failed state both show the same "not
                // registered" text.
                Text(
                    text = if (sipState.canCall) "Dialing enabled — SIP registered" else "SIP not registered",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Kept outside the composable so the click lambda just forwards values. In the direct branch, the
 * number dialed is exactly the one on screen at the moment of the tap.
 */
private fun startCall(
    granted: Boolean,
    callViewModel: CallViewModel,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    number: String,
) {
    // Either dials straight away or asks for the microphone. The launcher's callback then places
    // the call if it is granted.
    if (granted) callViewModel.dial(number)
    else launcher.launch(Manifest.permission.RECORD_AUDIO)
}

/**
 * Builds the status chip label. For example, Online with extension 20001 gives "SIP 20001 ·
 * online", and Failed with reason "Timeout" gives "SIP offline · timeout" because the reason is
 * lowercased.
 */
fun sipBadgeText(state: SipUiState): String = when (state) {
    is SipUiState.Online -> "SIP ${state.extension} · online"
    is SipUiState.Registering -> "SIP ${state.extension} · registering…"
    // Connecting carries no extension, so the label omits one.
    SipUiState.Connecting -> "SIP · waiting for credentials…"
    is SipUiState.Failed -> "SIP offline · ${state.reason.lowercase()}"
    SipUiState.Offline -> "SIP offline · no registration"
}
