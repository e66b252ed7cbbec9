/*
 * Shows the devices linked to the account and lets the user disable any active one after
 * confirming in a bottom sheet. DevicesScreen builds a DevicesViewModel from the container and
 * collects three of its flows: the list state, the id waiting for confirmation and the id being
 * revoked. From these it draws the header, then a spinner, an error with retry, an empty notice or
 * the list. A card's delete button calls onRevokeClick. The sheet is shown whenever the pending id
 * is non-null, and it routes Disable to confirmRevoke and Cancel or dismissal to
 * dismissRevokeDialog. DeviceItem draws one card, and private helpers turn the device's timestamp
 * strings into labels.
 */
package com.fentato.phone.presentation.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fentato.phone.AppContainer
import com.fentato.phone.data.models.DeviceUiModel
import com.fentato.phone.presentation.DevicesUiState
import com.fentato.phone.presentation.DevicesViewModel
import com.fentato.phone.presentation.components.FentatoCard
import com.fentato.phone.presentation.components.FentatoChip
import com.fentato.phone.presentation.components.FentatoChipTone
import com.fentato.phone.presentation.components.FentatoEmpty
import com.fentato.phone.presentation.components.FentatoGhostButton
import com.fentato.phone.presentation.theme.fentatoWarn
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DevicesScreen(
    container: AppContainer,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The initializer runs only when no DevicesViewModel exists yet for the current owner, so the
    // same instance and its dependencies survive recomposition and configuration changes.
    val vm: DevicesViewModel = viewModel {
        DevicesViewModel(container.getDevices, container.revokeDevice, container.authRepository, container.authSession)
    }
    // Each collected flow recomposes the screen when it emits, so the list, the sheet and the
    // per-row spinner stay in step with the view model.
    val state by vm.state.collectAsState()
    val pendingRevokeId by vm.pendingRevokeId.collectAsState()
    val revokingId by vm.revokingId.collectAsState()
    val scheme = MaterialTheme.colorScheme

    Column(
        modifier = modifier.fillMaxSize().padding(horizontal = 20.dp).padding(bottom = 100.dp),
    ) {
        Spacer(Modifier.height(16.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
            }
            // The counts line appears only once the list has loaded; in the Loading and Error
            // states only the title is shown.
            val ready = state as? DevicesUiState.Ready
            Column(Modifier.padding(start = 4.dp)) {
                Text("My devices", style = MaterialTheme.typography.titleLarge)
                // Active is counted from isActive on each device, so three linked devices with one
                // disabled read "3 linked · 2 active".
                if (ready != null) { val active=ready.devices.count{it.device.isActive}
                Text("${ready.devices.size} linked · $active active",
                    style = MaterialTheme.typography.bodySmall,
                    color = scheme.onSurfaceVariant,
                )}
            }
        }
        Spacer(Modifier.height(8.dp))
        Text("Disabling a device signs it out. Disabling this device signs you out here too.",
            style = MaterialTheme.typography.bodySmall,
            color = scheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(16.dp))

        // Binding the state to s lets each branch smart-cast it and read message or devices.
        when (val s = state) {
            DevicesUiState.Loading -> Box(
                Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }

            is DevicesUiState.Error -> Column(
                Modifier.fillMaxSize().padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Weighted spacers above and below centre the message and Retry button vertically
                // in the remaining height.
                Spacer(Modifier.weight(1f))
                Text(s.message, color = scheme.error)
                Spacer(Modifier.height(16.dp))
                OutlinedButton(onClick = vm::load) { Text("Retry") }
                Spacer(Modifier.weight(1f))
            }

            is DevicesUiState.Ready -> if (s.devices.isEmpty()) {
                Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    FentatoEmpty(
                        icon = Icons.Filled.Devices,
                        line1 = "No devices registered yet.",
                        line2 = "This device will appear here after sign in.",
                    )
            }
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Rows are keyed by device id so each keeps its identity when the list
                    // changes; the lazy list requires these keys to be unique.
                    items(s.devices, key = { it.device.id }) { item ->
                        DeviceItem(
                            model = item,
                            isRevoking = revokingId == item.device.id,
                            onDisable = { vm.onRevokeClick(item.device.id) },
                        )
                    }
                }
            }
        }
    }

    // Revoke confirmation sheet.
    val ready = state as? DevicesUiState.Ready
    // The delegated value is copied into a local so the null check below can smart-cast it.
    val pendingId = pendingRevokeId
    if (pendingId != null) {
        // This is null when the state is not Ready or the id is no longer in the list; isCurrent
        // is then false and the text falls back to "This device".
        val pending = ready?.devices?.firstOrNull { it.device.id == pendingId }
        // Comparing with true turns a missing device into false instead of null.
        val isCurrent = pending?.isThisDevice == true
        ModalBottomSheet(
            onDismissRequest = vm::dismissRevokeDialog,
            containerColor = scheme.surface,
        ) {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 28.dp),
            ) {
                Box(
                    Modifier.size(48.dp).clip(CircleShape)
                        .background(warnPlateColor(scheme.background.luminance() < 0.4f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Warning, null, modifier = Modifier.size(24.dp),
                        tint = scheme.fentatoWarn)
                }
                Spacer(Modifier.height(16.dp))
                Text("Are you sure?", style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(8.dp))
                // The current device gets a sign-out warning, and any other device is named, or
                // called "This device" if its name cannot be found.
                Text(
                    text = if (isCurrent)
                        "This will disable this device and sign you out. You will need to sign in again."
                    else "“${pending?.device?.name ?: "This device"}” stops working: its tokens are rejected, calls and chats from it become unavailable.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(12.dp))
                Text("This action is irreversible. Re-activate by reconnecting the device.",
                    style = MaterialTheme.typography.bodySmall, color = scheme.onSurfaceVariant)
                Spacer(Modifier.height(20.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Both buttons take weight 1, so they split the row width equally.
                    Button(onClick = vm::confirmRevoke, modifier = Modifier.weight(1f)) { Text("Disable") }
                    FentatoGhostButton("Cancel", onClick = vm::dismissRevokeDialog, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Draws one device card: an icon plate, the name, and the platform with the date it was added. On
 * the right it shows a chip for the current device and, for an active device, either a delete
 * button or a spinner. Below that are a status dot and the last-seen label.
 */
@Composable
internal fun DeviceItem(
    model: DeviceUiModel,
    isRevoking: Boolean,
    onDisable: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    val device = model.device
    val isThisDevice = model.isThisDevice
    // The current device is highlighted in the primary colour, and other devices use the muted
    // variant colour.
    val iconTint = if (isThisDevice) scheme.primary else scheme.onSurfaceVariant

    FentatoCard(
        modifier = modifier.fillMaxWidth().then(if (!device.isActive) Modifier.alpha(0.6f) else Modifier),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(iconTint.copy(alpha = 0.14f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Smartphone,
                        contentDescription = null,
                        tint = iconTint,
                        modifier = Modifier.size(22.dp),
                    )
                }
                Spacer(Modifier.width(12.dp))
                // The weight makes the text column take the leftover width, which pushes the chip
                // and the action to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = device.name,
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 1,
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = "${device.platform} · added ${addedLabel(model)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = scheme.onSurfaceVariant,
                        maxLines = 1,
                    )
                }
                // The current device shows a chip. Every active device, this one included, can be
                // disabled, and inactive ones show no action.
                if (isThisDevice) {
                    FentatoChip("This device", FentatoChipTone.Accent, false)
                }
                if (device.isActive) {
                    // While this device is being revoked, the spinner replaces the button, so it
                    // cannot be tapped again.
                    if (isRevoking) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp))
                    } else {
                        IconButton(onClick = onDisable) {
                            Icon(Icons.Filled.Delete, contentDescription = "Disable", tint = scheme.onSurfaceVariant)
                        }
                    }
                }
            }

            Spacer(Modifier.height(10.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .clip(CircleShape)
                        .background(if (device.isActive) scheme.tertiary else scheme.onSurfaceVariant.copy(alpha = 0.4f)),
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = lastSeenLabel(model),
                    style = MaterialTheme.typography.bodySmall,
                    color = scheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** Tint of the round plate behind the warning icon, lighter on dark backgrounds. */
private fun warnPlateColor(dark: Boolean): Color =
    if (dark) Color(0xFFFBBF24).copy(alpha = 0.14f)
    else Color(0xFFB45309).copy(alpha = 0.14f)

/**
 * Only the first ten characters of createdAt are parsed, so an ISO timestamp is read as its
 * yyyy-MM-dd date part and shown as day, English short month and year. Any value that does not
 * parse shows an ellipsis.
 */
private fun addedLabel(item: DeviceUiModel): String = try {
    LocalDate.parse(item.device.createdAt.take(10)).format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH))
} catch (_: Exception) { "…" }

private fun lastSeenLabel(item: DeviceUiModel): String {
    // A null or blank lastSeenAt returns "never seen" at once, without parsing.
    val seen = item.device.lastSeenAt?.takeIf { it.isNotBlank() } ?: return "never seen"
    return try {
        // Parsing needs an offset in the string; a timestamp without one throws and falls through
        // to "last seen recently".
        val dt = OffsetDateTime.parse(seen)
        val date = dt.toLocalDate()
        // "just now" means the calendar date in the timestamp's own offset equals today's local
        // date, so a visit many hours earlier on the same day still reads this way.
        if (date == LocalDate.now()) "last seen just now"
        else "last seen ${date.format(DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH))}, ${"%02d:%02d".format(dt.toLocalTime().hour, dt.toLocalTime().minute)}"
    } catch (_: Exception) { "last seen recently" }
}
