/*
 * Supplies the trailing content of an address search field as a composable lambda object. While
 * suggestions load it shows an 18 dp amber spinner; otherwise a search button leaves edit mode,
 * geocodes the current address text through the view model's location helper, stores the pair into
 * lat and lng and animates the map camera there. All state is passed in by the caller, so these
 * writes reach the rest of the screen.
 */
package com.garteren.onroad.ui.shared

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garteren.onroad.ui.theme.AmberPrimary
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Search icon button content
class SearchIconButtonContent(
    private val scope: CoroutineScope,
    private val viewModel: ProfileViewModel,
    private val cameraPositionState: CameraPositionState,
    private val isSearchingSuggestions: MutableState<Boolean>,
    private val isEditing: MutableState<Boolean>,
    private val address: MutableState<String>,
    private val lat: MutableState<Double>,
    private val lng: MutableState<Double>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (isSearchingSuggestions.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = AmberPrimary,
                strokeWidth = 2.dp
            )
        } else {
            // The handler is kept across recompositions for the same scope, view model and camera;
            // it reads address.value at click time, so the latest typed text is used.
            val onSearchClick: () -> Unit = remember(scope, viewModel, cameraPositionState) {
                {
                    isEditing.value = false
                    scope.launch {
                        val loc = viewModel.locationHelper.getLocationFromAddress(address.value)
                        // A null result leaves the coordinates and camera unchanged, with no other
                        // feedback.
                        if (loc != null) {
                            lat.value = loc.first; lng.value = loc.second
                            val update = CameraUpdateFactory.newLatLngZoom(LatLng(lat.value, lng.value), 15f)
                            cameraPositionState.animate(update)
                        }
                    }
                }
            }

            IconButton(onClick = onSearchClick) {
                Icon(
                    imageVector = Icons.Default.Search,
                    contentDescription = null
                )
            }
        }
    }
}
