/*
 * Holds a Compose State with the toggle request's UiState and, when invoked inside the button's
 * row, draws either a progress indicator or the grey label. Because the state's value is read
 * during composition, the content switches on its own whenever that state changes.
 */
package com.garteren.onroad.ui.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garteren.onroad.data.models.ScheduledService
import com.garteren.onroad.utils.UiState

// Content of the "skip this cycle" button: a spinner while the toggle request is loading.
internal class SkipCycleButtonContent(
    private val toggleState: State<UiState<ScheduledService>?>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Only Loading shows the spinner; any other value, including null, falls back to the
        // label.
        if (toggleState.value is UiState.Loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Color.Gray)
        } else {
            Text("Omitir este ciclo", color = Color.Gray, fontSize = 13.sp)
        }
    }
}
