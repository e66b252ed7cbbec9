/*
 * Supplies the app's corner shapes and gradient brushes: a Material Shapes set that FentatoTheme
 * installs, fixed shapes for single components, two linear aurora brushes, and a radial
 * call-screen glow picked by a dark flag.
 */
package com.fentato.phone.presentation.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

val FentatoShapes: Shapes =
    Shapes(
        extraSmall = RoundedCornerShape(10.dp),
        small = RoundedCornerShape(10.dp),
        medium = RoundedCornerShape(14.dp),
        large = RoundedCornerShape(18.dp),
        extraLarge = RoundedCornerShape(24.dp),
    )

val FentatoHeroShape: RoundedCornerShape = RoundedCornerShape(FentatoDimens.Hero)
val FentatoFieldShape: RoundedCornerShape = RoundedCornerShape(14.dp)
val FentatoButtonShape: RoundedCornerShape = RoundedCornerShape(18.dp)
/**
 * An Int argument is a percentage, so 50 rounds each short side into a full semicircle and gives a
 * pill.
 */
val FentatoChipShape: RoundedCornerShape = RoundedCornerShape(50)

/** The signature aurora gradient (cyan to violet), top-left to bottom-right. */
val fentatoAurora: Brush
    get() = Brush.linearGradient(listOf(Color(0xFF22D3EE), Color(0xFF8B5CF6)))

/**
 * Each read builds a new Brush, and with default start and end the gradient spans the drawn area
 * from top-left to bottom-right.
 */
val fentatoAuroraLight: Brush
    get() = Brush.linearGradient(listOf(Color(0xFF06B6D4), Color(0xFF8B5CF6)))

fun fentatoCallBackground(dark: Boolean): Brush =
    if (dark) {
        // Center and radius are pixels, not dp, and the outer stop is the dark background's RGB at
        // zero alpha, so the glow fades to transparent.
        Brush.radialGradient(
            colors = listOf(Color(0x2622D3EE), Color(0x000B0F1A)),
            center = Offset(180f, 120f),
            radius = 560f,
        )
    } else {
        Brush.radialGradient(
            colors = listOf(Color(0x2606B6D4), Color(0xFFF2F5FC)),
            center = Offset(180f, 120f),
            radius = 560f,
        )
    }
