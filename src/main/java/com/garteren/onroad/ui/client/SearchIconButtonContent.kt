/*
 * Shows a small spinner while isSearchingSuggestions is true, and a search button otherwise. On a
 * tap it clears isEditing, raises suppressAutoGeocode and captures the current address. It then
 * launches a coroutine on the caller's scope that geocodes that address through the view model. A
 * miss lowers the flag again and shows a snackbar. A hit animates the map camera to the
 * coordinates and then saves the address with them. All state comes in as caller-owned
 * MutableState holders, so these writes are seen by every composable reading the same holders.
 */
package com.garteren.onroad.ui.client

import android.util.Log
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garteren.onroad.ui.theme.AmberPrimary
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun SearchIconButtonContent(
    scope: CoroutineScope,
    viewModel: DashboardViewModel,
    cameraPositionState: CameraPositionState,
    isSearchingSuggestions: MutableState<Boolean>,
    addressText: MutableState<String>,
    isEditing: MutableState<Boolean>,
    suppressAutoGeocode: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState
) {
    // Swapping the button for the spinner means no manual search can start while suggestions are
    // loading.
    if (isSearchingSuggestions.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = AmberPrimary,
            strokeWidth = 2.dp
        )
    } else {
        IconButton(
            onClick = {
                Log.d(
                    "ACTIVE_DEBUG",
                    "Manual address update triggered - New address: " + addressText.value
                )
                Log.d(
                    "COORDS_DEBUG",
                    "UI: MANUAL SEARCH CLICKED for " + addressText.value
                )
                isEditing.value = false
                suppressAutoGeocode.value = true
                // The text searched is the text saved, whatever is typed meanwhile.
                val searched = addressText.value
                scope.launch {
                    // The result is treated as a latitude/longitude pair, with first as latitude
                    // and second as longitude; null counts as not found.
                    val coords = viewModel.geocodeAddress(searched)
                    if (coords == null) {
                        Log.d("COORDS_DEBUG", "UI: Manual search FAILED to find coords")
                        // The flag is lowered only here, on failure. After a successful search it
                        // stays raised.
                        suppressAutoGeocode.value = false
                        // showSnackbar suspends until the message is dismissed or times out, which
                        // ends this coroutine.
                        snackbarHostState.showSnackbar("📍 No se encontró la dirección")
                    } else {
                        Log.d(
                            "COORDS_DEBUG",
                            "UI: Manual search coords found: " + coords + ". Animating camera."
                        )
                        // Zoom 16.0f centres the camera close in on the found point.
                        val update =
                            CameraUpdateFactory.newLatLngZoom(
                                LatLng(coords.first, coords.second),
                                16.0f
                            )
                        // animate suspends until the move finishes. If the coroutine is cancelled
                        // during the animation, the save below never runs.
                        cameraPositionState.animate(update)
                        Log.d("ACTIVE_DEBUG", "Manual address update sent to ViewModel")
                        // The captured text is saved, not addressText.value, so the stored address
                        // matches the coordinates even if the user typed more during the search.
                        viewModel.saveServiceLocation(
                            searched,
                            coords.first,
                            coords.second
                        )
                    }
                }
            }
        ) {
            Icon(
                imageVector = Icons.Filled.Search,
                contentDescription = null
            )
        }
    }
}
