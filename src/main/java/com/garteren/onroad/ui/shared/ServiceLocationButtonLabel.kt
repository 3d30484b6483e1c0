/*
 * Draws the label for a button placed in a row. It shows a 24 dp progress spinner while the state
 * passed in, read through serviceLocationUpdateState, is UiState.Loading. Any other state shows
 * bold text instead.
 */
package com.garteren.onroad.ui.shared

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garteren.onroad.data.models.User
import com.garteren.onroad.utils.UiState

class ServiceLocationButtonLabel(
    private val updateState: State<UiState<User>>
) {
    @Composable
    fun RowScope.Content() {
        // The spinner and the text share this one color, so the label keeps the same tint whether
        // or not a load is running.
        val labelColor = Color(0xFF472A00)
        if (serviceLocationUpdateState(updateState) is UiState.Loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = labelColor
            )
        } else {
            Text(
                "Actualizar Ubicación de Servicio",
                color = labelColor,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
