/*
 * Shows a spinner or a search icon depending on isSearchingSuggestions. A click ends editing and
 * then launches geocodeAndMove in the given scope, so the click handler returns at once while the
 * address resolves and the camera animates.
 */
package com.garteren.onroad.ui.client

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garteren.onroad.ui.theme.AmberPrimary
import com.google.maps.android.compose.CameraPositionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Shows a spinner while suggestions load, otherwise a search button.
@Composable
internal fun RequestServiceSearchButton(
    scope: CoroutineScope,
    model: DashboardViewModel,
    cameraPositionState: CameraPositionState,
    isSearchingSuggestions: MutableState<Boolean>,
    isEditing: MutableState<Boolean>,
    address: MutableState<String>,
) {
    // While suggestions load, the button is replaced entirely, so no search can start during that
    // time.
    if (isSearchingSuggestions.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = AmberPrimary,
            strokeWidth = 2.dp
        )
    } else {
        IconButton(
            onClick = {
                isEditing.value = false
                // Immediate geocode and move
                scope.launch {
                    // geocodeAndMove reads address.value when the coroutine starts running, not at
                    // the moment of the click.
                    geocodeAndMove(model, cameraPositionState, address)
                }
            },
            content = { Icon(Icons.Default.Search, contentDescription = null) }
        )
    }
}
