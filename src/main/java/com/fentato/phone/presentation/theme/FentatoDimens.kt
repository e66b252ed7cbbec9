/*
 * Shared dp sizes: a spacing scale from Xs 4dp to Xxxl 32dp, plus component sizes; Hero sets
 * FentatoHeroShape's corner radius.
 */
package com.fentato.phone.presentation.theme

import androidx.compose.ui.unit.dp

object FentatoDimens {
    val Xs = 4.dp
    val Sm = 8.dp
    val Md = 12.dp
    val Lg = 16.dp
    val Xl = 20.dp
    val Xxl = 24.dp
    val Xxxl = 32.dp
    val Hero = 24.dp
    val CallButton = 78.dp
    val KeySize = 78.dp
    val Avatar = 46.dp
    val AvatarLg = 76.dp
    val AvatarSm = 34.dp
    val FieldHeight = 54.dp
    val TabBarHeight = 84.dp
}
