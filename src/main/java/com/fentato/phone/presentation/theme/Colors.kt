/*
 * Defines the dark and light Material 3 color schemes that FentatoTheme chooses between, plus
 * fentatoWarn, an extension that derives a warning color from the active scheme. fentatoWarn reads
 * only background luminance, so each scheme's background decides which amber tone appears. The
 * light background also returns as the opaque outer stop of the light call background.
 */
package com.fentato.phone.presentation.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/**
 * Each on* color is for content drawn over its paired role, and any role not passed here keeps
 * darkColorScheme's default. The background 0xFF0B0F1A is dark enough that fentatoWarn returns
 * 0xFFFBBF24. The same RGB at zero alpha is the outer stop of fentatoCallBackground(true), so the
 * call glow fades into this background.
 */
val FentatoDarkColors: ColorScheme =
    darkColorScheme(
        primary = Color(0xFF22D3EE),
        onPrimary = Color(0xFF04222B),
        primaryContainer = Color(0xFF0C3540),
        onPrimaryContainer = Color(0xFFA5EAF5),

        secondary = Color(0xFF93A1C4),
        onSecondary = Color(0xFF0B1120),
        secondaryContainer = Color(0xFF242E4A),
        onSecondaryContainer = Color(0xFFC7D0E8),

        tertiary = Color(0xFF34D399),
        onTertiary = Color(0xFF04291C),
        tertiaryContainer = Color(0xFF0B3527),
        onTertiaryContainer = Color(0xFFA7F3D9),

        error = Color(0xFFFB7185),
        onError = Color(0xFF47131F),
        errorContainer = Color(0xFF4C1D29),
        onErrorContainer = Color(0xFFFFD9E0),

        background = Color(0xFF0B0F1A),
        onBackground = Color(0xFFEEF1FA),
        surface = Color(0xFF131A2E),
        onSurface = Color(0xFFEEF1FA),
        surfaceVariant = Color(0xFF1A2238),
        onSurfaceVariant = Color(0xFFABB5D0),

        outline = Color(0xFF353D55),
        outlineVariant = Color(0xFF28304A),
    )

/**
 * The background 0xFFF2F5FC is also the outer stop of the light call background. fentatoWarn picks
 * its light tone only when background luminance is below 0.4, so each scheme's background must
 * stay on its side of that threshold.
 */
val FentatoLightColors: ColorScheme =
    lightColorScheme(
        primary = Color(0xFF0891B2),
        onPrimary = Color(0xFFFFFFFF),
        primaryContainer = Color(0xFFCFF2F8),
        onPrimaryContainer = Color(0xFF063341),

        secondary = Color(0xFF525F7E),
        onSecondary = Color(0xFFFFFFFF),
        secondaryContainer = Color(0xFFDFE5F3),
        onSecondaryContainer = Color(0xFF1E2A47),

        tertiary = Color(0xFF059669),
        onTertiary = Color(0xFFFFFFFF),
        tertiaryContainer = Color(0xFFCFF7E9),
        onTertiaryContainer = Color(0xFF063222),

        error = Color(0xFFE11D48),
        onError = Color(0xFFFFFFFF),
        errorContainer = Color(0xFFFFE0E8),
        onErrorContainer = Color(0xFF5C0A1E),

        background = Color(0xFFF2F5FC),
        onBackground = Color(0xFF131A2E),
        surface = Color(0xFFFFFFFF),
        onSurface = Color(0xFF131A2E),
        surfaceVariant = Color(0xFFE9EDF8),
        onSurfaceVariant = Color(0xFF49536F),

        outline = Color(0xFFC9CFDE),
        outlineVariant = Color(0xFFE1E5F0),
    )

/** Warning tone that reads on both themes (the M3 set has no warning role). */
val ColorScheme.fentatoWarn: Color
    get() = if (background.luminance() < 0.4f) Color(0xFFFBBF24) else Color(0xFFB45309)
