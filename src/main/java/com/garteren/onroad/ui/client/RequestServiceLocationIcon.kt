/*
 * Chooses between two amber glyphs from a single boolean state. Because isGeocoding is read during
 * composition, changing it elsewhere recomposes this function and swaps the glyph.
 */
package com.garteren.onroad.ui.client

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garteren.onroad.ui.theme.AmberPrimary

// Shows a spinner while geocoding, otherwise a location pin.
@Composable
internal fun RequestServiceLocationIcon(
    isGeocoding: MutableState<Boolean>,
) {
    if (isGeocoding.value) {
        // The spinner is drawn at 16 dp, slightly smaller than the 18 dp pin, with a 2 dp stroke.
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = AmberPrimary,
            strokeWidth = 2.dp
        )
    } else {
        // With a null contentDescription, accessibility services treat the pin as decorative.
        Icon(
            Icons.Default.LocationOn,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = AmberPrimary
        )
    }
}
