/*
 * Shows address suggestions as clickable full-width rows. Picking a row passes the chosen text to
 * the caller's address, suggestion and editing states, then launches saveServiceLocation on the
 * supplied coroutine scope. The suggestions, address, editing flag and coordinates are
 * MutableState objects handed in by the caller, so any change made through them is seen by
 * everything else that reads them.
 */
package com.garteren.onroad.ui.shared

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
import com.google.maps.android.compose.CameraPositionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ServiceLocationSuggestionList(
    private val suggestions: MutableState<List<String>>,
    private val scope: CoroutineScope,
    private val viewModel: ProfileViewModel,
    private val cameraPositionState: CameraPositionState,
    private val address: MutableState<String>,
    private val isEditing: MutableState<Boolean>,
    private val lat: MutableState<Double>,
    private val lng: MutableState<Double>
) {
    @Composable
    fun Content() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // An empty suggestion list leaves the column with no children, so nothing clickable is
            // drawn.
            serviceLocationSuggestions(suggestions).forEach { suggestion ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            setServiceLocationAddress(address, suggestion)
                            setServiceLocationSuggestions(suggestions, emptyList())
                            setServiceLocationEditing(isEditing, false)
                            // The three state calls above run synchronously inside the click
                            // handler, before the save starts. The save runs in scope.launch, so
                            // the handler returns without waiting for it, and the save also
                            // receives the camera state and the lat and lng holders.
                            scope.launch {
                                saveServiceLocation(viewModel, suggestion, cameraPositionState, lat, lng)
                            }
                        }
                        .padding(12.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(text = suggestion, color = Color.White, fontSize = 12.sp)
                }
            }
        }
    }
}
