/*
 * Draws one tappable row per pending suggestion. A tap writes the suggestion into the shared
 * address state, clears the list and ends editing, then geocodes that text on the given scope and
 * animates the map camera to it. All state comes from the caller, so these writes also reach other
 * readers of the same state.
 */
package com.garteren.onroad.ui.client

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Address suggestion list; picking an entry fills the address and moves the camera to it.
internal class RequestServiceDialogContent(
    private val suggestions: MutableState<List<String>>,
    private val scope: CoroutineScope,
    private val dashboardViewModel: DashboardViewModel,
    private val cameraPositionState: CameraPositionState,
    private val address: MutableState<String>,
    private val isEditing: MutableState<Boolean>,
) {
    /**
     * The invoke operator lets callers render an instance as if it were a composable function
     * call.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Reading suggestions.value here makes the list recompose whenever it changes. An
            // empty list draws an empty column.
            for (suggestion in suggestions.value) {
                // Each row captures its own suggestion. The launched coroutine therefore still
                // uses the tapped text after the list has been cleared.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(
                            onClick = {
                                address.value = suggestion
                                suggestions.value = emptyList()
                                isEditing.value = false
                                scope.launch {
                                    // When geocoding returns null, the camera stays where it is.
                                    // Otherwise it animates to zoom 15. This runs inside launch
                                    // because animate suspends.
                                    dashboardViewModel.geocodeAddress(suggestion)?.let { (lat, lng) ->
                                        cameraPositionState.animate(
                                            CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), 15f)
                                        )
                                    }
                                }
                            }
                        )
                        .padding(12.dp)
                ) {
                    Text(
                        text = suggestion,
                        color = Color.White,
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}
