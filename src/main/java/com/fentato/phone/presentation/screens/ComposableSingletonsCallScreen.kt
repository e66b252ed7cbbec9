package com.fentato.phone.presentation.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas for [CallScreen], kept as single instances so they are not
 * re-created on every recomposition.
 *
 * The call-end icon is used in two places on the screen, so there are two separate instances,
 * [callEndIcon1] and [callEndIcon2].
 */
internal object ComposableSingletonsCallScreen {

    // Call-end icon without a content description.
    val callEndIcon1: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.CallEnd,
            contentDescription = null,
        )
    }

    // Same icon, separate lambda instance for the second use on the screen.
    val callEndIcon2: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.CallEnd,
            contentDescription = null,
        )
    }
}
