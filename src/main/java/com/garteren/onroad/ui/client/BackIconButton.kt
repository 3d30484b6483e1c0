/*
 * Wraps a back-arrow icon button that invokes the supplied callback when clicked.
 */
package com.garteren.onroad.ui.client

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class BackIconButton(
    private val onBack: () -> Unit,
) {
    @Composable
    fun Content() {
        IconButton(onClick = onBack) {
            // The auto-mirrored arrow flips direction in right-to-left layouts.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = Strings.BTN_BACK)
        }
    }
}
