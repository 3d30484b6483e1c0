/*
 * Suspends first on the model's geocodeAddress and then on the camera animation at zoom 15. The
 * caller's coroutine stays busy until both have finished, and a null result leaves the camera
 * unchanged.
 */
package com.garteren.onroad.ui.client

import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState

// Geocodes the typed address and, if found, animates the camera there.
internal suspend fun geocodeAndMove(
    model: DashboardViewModel,
    cameraPositionState: CameraPositionState,
    address: MutableState<String>
) {
    val result = model.geocodeAddress(address.value)
    if (result != null) {
        // The result pair destructures as latitude, then longitude.
        val (lat, lng) = result
        cameraPositionState.animate(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(
                    lat,
                    lng
                ), 15f
            )
        )
    }
}
