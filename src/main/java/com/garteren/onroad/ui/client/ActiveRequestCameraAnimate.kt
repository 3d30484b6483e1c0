/*
 * Animates the map camera to the given coordinates at zoom level 15.
 */
package com.garteren.onroad.ui.client

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState

class ActiveRequestCameraAnimate(
    private val cameraPositionState: CameraPositionState,
    private val pLat: Double?,
    private val pLng: Double?
) {
    private suspend fun invoke() {
        // Both coordinates must be non-null, or the !! operators throw. The call suspends while
        // the camera animation runs.
        cameraPositionState.animate(CameraUpdateFactory.newLatLngZoom(LatLng(pLat!!, pLng!!), 15f))
    }
}
