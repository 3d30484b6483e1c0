/*
 * Geocodes a picked suggestion and, if a location comes back, stores it into lat and lng and
 * animates the camera there at zoom 15; it must run in a coroutine because animate suspends.
 */
package com.garteren.onroad.ui.shared

import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState

suspend fun moveCameraToSuggestion(
    viewModel: ProfileViewModel,
    suggestion: String,
    cameraPositionState: CameraPositionState,
    lat: MutableState<Double>,
    lng: MutableState<Double>
) {
    val loc = viewModel.locationHelper.getLocationFromAddress(suggestion)
    if (loc != null) {
        lat.value = loc.first; lng.value = loc.second
        val update = CameraUpdateFactory.newLatLngZoom(LatLng(lat.value, lng.value), 15f)
        cameraPositionState.animate(update)
    }
}
