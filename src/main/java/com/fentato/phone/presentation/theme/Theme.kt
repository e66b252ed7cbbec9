/*
 * Wraps content in MaterialTheme with Fentato's colors, typography and shapes, where the dark
 * flag, which defaults to the system setting, picks one of two color schemes.
 */
package com.fentato.phone.presentation.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** Fentato's Material 3 theme, honoring the system light/dark preference. */
@Composable
fun FentatoTheme(
    dark: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val scheme = if (dark) FentatoDarkColors else FentatoLightColors
    MaterialTheme(
        colorScheme = scheme,
        typography = FentatoTypography,
        shapes = FentatoShapes,
        content = content,
    )
}
