@file:OptIn(ExperimentalTextApi::class)

package com.fentato.phone.presentation.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.fentato.phone.R

/**
 * Manrope and JetBrains Mono, bundled as variable fonts (single file each).
 * Pinning FontVariation.weight selects the requested weight from the variable font.
 */
private fun manropeFont(weight: Int) =
    Font(
        resId = R.font.manrope,
        weight = FontWeight(weight),
        variationSettings = FontVariation.Settings(FontVariation.weight(weight)),
    )

/**
 * Mirrors manropeFont for the mono resource. The weight is set both as FontWeight and on the
 * variation axis, so the single variable file draws that weight. Styles built on this set no
 * lineHeight, so they keep TextStyle.Default's unspecified height. The numeric styles are getters,
 * so each read builds a new TextStyle and FontFamily.
 */
private fun monoFont(weight: Int) =
    Font(
        resId = R.font.jetbrainsmono,
        weight = FontWeight(weight),
        variationSettings = FontVariation.Settings(FontVariation.weight(weight)),
    )

/** Display / UI type — Manrope. */
private fun manrope(
    weight: Int,
    size: Float,
    line: Float,
    spacing: Float = 0f,
): TextStyle =
    TextStyle.Default.copy(
        fontFamily = FontFamily(manropeFont(weight)),
        fontSize = size.sp,
        lineHeight = line.sp,
        letterSpacing = spacing.sp,
    )

/** Technical type - JetBrains Mono. */
private fun mono(
    weight: Int = 500,
    size: Float,
    spacing: Float = 0f,
): TextStyle =
    TextStyle.Default.copy(
        fontFamily = FontFamily(monoFont(weight)),
        fontSize = size.sp,
        letterSpacing = spacing.sp,
    )

/** Large monospaced numeric display. */
val fentatoNumberDisplay: TextStyle get() = mono(500, 38f, 2f)

/** Monospaced technical label. */
val fentatoMonoSmall: TextStyle get() = mono(500, 12f, 0.5f)

/**
 * Fentato's type scale. Headline styles run extra-bold with tight tracking;
 * technical numerals are monospaced via [fentatoNumberStyle].
 */
val FentatoTypography: Typography =
    Typography(
        displayLarge = manrope(600, 40f, 44f),
        displayMedium = manrope(600, 34f, 38f),
        displaySmall = manrope(600, 28f, 32f),
        headlineLarge = manrope(800, 28f, 32f, -0.5f),
        headlineMedium = manrope(800, 24f, 28f, -0.5f),
        headlineSmall = manrope(800, 24f, 28f, -0.5f),
        titleLarge = manrope(800, 19f, 24f, -0.2f),
        titleMedium = manrope(700, 16f, 20f),
        titleSmall = manrope(700, 14f, 18f),
        bodyLarge = manrope(600, 15f, 21f),
        bodyMedium = manrope(600, 13f, 18f),
        bodySmall = manrope(600, 12f, 16f),
        labelLarge = manrope(700, 12f, 16f),
        labelMedium = manrope(800, 11f, 14f, 0.3f),
        labelSmall = manrope(700, 10f, 14f, 0.4f),
    )

/** Monospaced numeric style. */
val fentatoNumberStyle: TextStyle get() = mono(500, 30f, 1.2f)
