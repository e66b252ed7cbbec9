/*
 * Renders the profile screen for the signed-in user, with its own ProfileViewModel built from the
 * app container. The screen collects the model's sign-out progress and device count, plus the
 * session's auth state and SIP state, so any change to these recomposes the layout. User fields
 * appear only when the auth state is Authenticated; until then every user-derived slot shows a
 * placeholder. Two private helpers at the end format the account creation date and shorten the
 * device ID for display.
 */
package com.fentato.phone.presentation.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.fentato.phone.AppContainer
import com.fentato.phone.BuildConfig
import com.fentato.phone.data.auth.AuthState
import com.fentato.phone.presentation.components.FentatoAvatar
import com.fentato.phone.presentation.components.FentatoCard
import com.fentato.phone.presentation.components.FentatoChip
import com.fentato.phone.presentation.components.FentatoChipTone
import com.fentato.phone.presentation.components.FentatoDangerButton
import com.fentato.phone.presentation.components.FentatoKeyValue
import java.time.OffsetDateTime

@Composable
fun ProfileScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onDevicesClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The factory's initializer runs only when no ProfileViewModel exists yet for this owner, so
    // the model keeps the container it got on first composition. The device count is passed as a
    // lambda, so the list is read each time the model asks for it, not once here.
    val model: ProfileViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                ProfileViewModel(
                    authRepository = container.authRepository,
                    authSession = container.authSession,
                    sipAccountManager = container.sipAccountManager,
                    deviceCountProvider = { container.getDevices().size },
                )
            }
        },
    )
    val logoutLoading by model.logoutLoading.collectAsState()
    val deviceCount by model.deviceCount.collectAsState()

    // Auth state is read straight from the session rather than through the model, so the user
    // details follow session changes directly.
    val authState by container.authSession.state.collectAsState()
    // The safe cast gives null for every state other than Authenticated, and that null drives all
    // the placeholders below.
    val user = (authState as? AuthState.Authenticated)?.user

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp),
    ) {
        Spacer(Modifier.height(16.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
            }
            Text(
                "Profile",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(start = 4.dp),
            )
        }

        Spacer(Modifier.height(24.dp))
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            FentatoAvatar(initials = user?.email?.take(2) ?: "H", size = 64.dp)
            Spacer(Modifier.height(12.dp))
            Text(
                user?.email ?: "…",
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // While no user is known, a single Off chip stands in for both status chips.
                if (user == null) {
                    FentatoChip("Loading…", FentatoChipTone.Off, false)
                } else {
                    FentatoChip(
                        text = if (user.emailVerified) "Email verified" else "Email not verified",
                        tone = if (user.emailVerified) FentatoChipTone.Ok else FentatoChipTone.Warn,
                    )
                    FentatoChip(
                        text = if (user.isActive) "Active" else "Inactive",
                        tone = if (user.isActive) FentatoChipTone.Ok else FentatoChipTone.Err,
                    )
                }
            }
        }

        Spacer(Modifier.height(24.dp))
        FentatoCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(horizontal = 18.dp, vertical = 6.dp)) {
                FentatoKeyValue("Email", user?.email ?: "…")
                HorizontalDivider(Modifier.padding(vertical = 2.dp), color = MaterialTheme.colorScheme.outlineVariant)
                // A missing user passes null, which formatIsoDate turns into a dash.
                FentatoKeyValue("Account created", formatIsoDate(user?.createdAt))
                HorizontalDivider(Modifier.padding(vertical = 2.dp), color = MaterialTheme.colorScheme.outlineVariant)
                FentatoKeyValue(
                    "Device ID",
                    shortDeviceId(container.deviceIdentity.id),
                    mono = true,
                )
                HorizontalDivider(Modifier.padding(vertical = 2.dp), color = MaterialTheme.colorScheme.outlineVariant)
                // The SIP state is collected inline, so this row updates on its own when the SIP
                // session changes.
                FentatoKeyValue("SIP status", sipBadgeText(container.sipSession.state.collectAsState().value), mono = true)
                HorizontalDivider(Modifier.padding(vertical = 2.dp), color = MaterialTheme.colorScheme.outlineVariant)
                FentatoKeyValue("App version", BuildConfig.VERSION_NAME)
            }
        }

        Spacer(Modifier.height(24.dp))
        // The whole card is the click target, so a tap anywhere on it calls onDevicesClick.
        FentatoCard(
            Modifier.fillMaxWidth().clickable(onClick = onDevicesClick),
        ) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Filled.Devices,
                    contentDescription = null,
                    modifier = Modifier
                        .size(38.dp)
                        .padding(7.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        "My devices",
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // A null count means it is not known yet and shows an ellipsis; a count of 3
                    // shows "3 linked".
                    Text(
                        deviceCount?.let { "$it linked" } ?: "…",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Icon(
                    Icons.Filled.ChevronRight,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        Spacer(Modifier.height(12.dp))
        // The button is disabled while a sign-out is in progress, so repeated taps cannot start a
        // second logout.
        FentatoDangerButton(
            text = if (logoutLoading) "Signing out…" else "Sign out",
            onClick = { model.logout() },
            enabled = !logoutLoading,
            icon = Icons.Filled.Logout,
        )

        // This weighted spacer takes up the leftover height, keeping the content above it at the
        // top of the column.
        Spacer(Modifier.weight(1f))
    }
}

/**
 * Parses an ISO-8601 timestamp that carries an offset and builds "day MON year". The day has no
 * leading zero, and MON is the first three letters of the upper-case Month enum name. The date is
 * taken in the string's own offset, not the device's time zone.
 */
private fun formatIsoDate(iso: String?): String {
    if (iso.isNullOrBlank()) return "—"
    return try {
        val odt = OffsetDateTime.parse(iso)
        val d = odt.toLocalDate()
        "${d.dayOfMonth} ${d.month.name.take(3)} ${d.year}"
    } catch (_: Exception) {
        iso
    }
}

/**
 * IDs of up to 14 characters are shown whole. Longer ones keep the first 8 and last 4 characters
 * around an ellipsis, so a 36-character ID shows as 13 characters.
 */
private fun shortDeviceId(id: String): String =
    if (id.length <= 14) id else "${id.take(8)}…${id.takeLast(4)}"
