/*
 * Moves the map camera straight onto the active request's location at zoom 15, with no animation.
 * The move happens only when the manual-sync state reads false; with no active request, the camera
 * is left where it is.
 */
package com.garteren.onroad.ui.client

import android.util.Log
import androidx.compose.runtime.State
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import com.garteren.onroad.data.models.ServiceRequest

class ActiveRequestCameraReset(
    private val isManualSyncInProgress: State<Boolean?>,
    private val activeRequest: State<ServiceRequest?>,
    private val cameraPositionState: CameraPositionState
) {
    private fun invoke() {
        // A true manual-sync value skips the reset, so any camera position set during that sync
        // stays in place.
        if (!readManualSync(this.isManualSyncInProgress)) {
            val active = readActiveRequest(this.activeRequest)
            if (active != null) {
                Log.d("COORDS_DEBUG", "UI: Resetting camera from activeRequest (sync lock is off)")
                // Assigning position replaces the camera at once, unlike animate, which moves the
                // camera over time.
                cameraPositionState.position = CameraPosition.fromLatLngZoom(LatLng(active.latDouble, active.lngDouble), 15f)
            }
        } else {
            Log.d("COORDS_DEBUG", "UI: Camera reset skipped (isManualSyncInProgress=true)")
        }
    }
}
