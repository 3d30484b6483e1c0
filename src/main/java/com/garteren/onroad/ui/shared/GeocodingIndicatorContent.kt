/*
 * Shows a small status glyph as a composable lambda object: while the shared isGeocoding flag is
 * true it draws a 16 dp amber spinner, otherwise an amber map icon. Because the flag is read
 * during composition, changing it elsewhere recomposes this content and swaps the two.
 */
package com.garteren.onroad.ui.shared

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garteren.onroad.ui.theme.AmberPrimary

// Geocoding indicator content
class GeocodingIndicatorContent(private val isGeocoding: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (isGeocoding.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = AmberPrimary,
                strokeWidth = 2.dp
            )
        } else {
            Icon(
                imageVector = Icons.Default.Map,
                contentDescription = null,
                tint = AmberPrimary
            )
        }
    }
}
