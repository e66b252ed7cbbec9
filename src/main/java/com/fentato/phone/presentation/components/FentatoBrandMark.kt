/*
 * FentatoBrandMark clips a square box to rounded corners, fills it with the aurora brush and
 * stretches a white call icon over the box minus padding. FentatoSplash centers a larger mark
 * above the app name.
 */
package com.fentato.phone.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.fentato.phone.presentation.theme.fentatoAurora

/** The app's mark: a phone glyph on an aurora tile; [padding] is the space around the glyph. */
@Composable
fun FentatoBrandMark(size: Dp = 64.dp, padding: Dp = 20.dp, modifier: Modifier = Modifier) {
    // The corner radius is 30% of the size: 64 dp gives 19.2 dp and 88 dp gives 26.4 dp.
    Box(modifier.size(size).clip(RoundedCornerShape(size * 0.3f)).background(fentatoAurora)) {
        // fillMaxSize comes before padding, so the glyph gets the size minus twice the padding.
        // The default is 64 − 40 = 24 dp; the splash gets 88 − 52 = 36 dp.
        Icon(Icons.Filled.Call, null, Modifier.fillMaxSize().padding(padding), tint = Color.White)
    }
}

/** Shown while the auth state is loading. */
@Composable
fun FentatoSplash(modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        FentatoBrandMark(size = 88.dp, padding = 26.dp)
        Spacer(Modifier.height(16.dp))
        Text("Fentato Phone", style = MaterialTheme.typography.headlineMedium)
    }
}
