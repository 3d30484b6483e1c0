/*
 * Once the map camera comes to rest on an open request, this reverse-geocodes the point under the
 * camera and saves it as the request's service location. It shares mutable flags with the
 * surrounding UI. suppressAutoGeocode skips exactly one camera stop and is cleared here. isEditing
 * is checked both before and after the wait and lookup, so an edit started meanwhile still blocks
 * the save.
 */
package com.garteren.onroad.ui.client

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.google.maps.android.compose.CameraPositionState
import com.garteren.onroad.data.models.ServiceRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class ActiveRequestMapSyncAction(
    private val cameraPositionState: CameraPositionState,
    private val status: String,
    private val viewModel: DashboardViewModel,
    private val isManualSyncInProgress: State<Boolean?>,
    private val isEditing: MutableState<Boolean?>,
    private val suppressAutoGeocode: MutableState<Boolean?>,
    private val activeRequest: State<ServiceRequest?>,
    private val addressText: MutableState<String?>
) {
    private suspend fun invoke() {
        // Nothing happens while the camera is still moving, for any status other than exactly
        // "open", or during a manual sync.
        if ((cameraPositionState.isMoving) || status != "open" || readManualSync(this.isManualSyncInProgress)) {
            return
        }
        Log.d("COORDS_DEBUG", "UI: Map stopped moving. isEditing=${readIsEditing(this.isEditing)}, suppressAutoGeocode=${readSuppressAutoGeocode(this.suppressAutoGeocode)}")
        if (readSuppressAutoGeocode(this.suppressAutoGeocode)) {
            Log.d("COORDS_DEBUG", "UI: suppressAutoGeocode=true -> ABORTING automatic reverse geocode")
            // The flag is reset, so only this one stop is skipped and the next camera stop
            // geocodes normally.
            writeSuppressAutoGeocode(this.suppressAutoGeocode, false)
            return
        }
        if (readIsEditing(this.isEditing)) {
            Log.d("COORDS_DEBUG", "UI: Automatic update skipped (isEditing=true)")
            return
        }
        // Let the camera settle before reverse geocoding
        delay(1000L)
        // The target is read after the delay, so it reflects where the camera finally settled, not
        // where it first stopped.
        val target = cameraPositionState.position.target
        Log.d("COORDS_DEBUG", "UI: Requesting reverse geocode for $target")
        // The lookup runs on Dispatchers.IO. Execution then returns to the caller's context for
        // the state write and the save.
        val geoAddress = withContext(Dispatchers.IO) {
            viewModel.locationHelper.getAddressFromLocation(target.latitude, target.longitude)
        }
        // The geocoded address is written only if it differs from the stored request
        // address, and editing did not start during the one-second wait or the lookup; an
        // unchanged address saves nothing.
        if (geoAddress != readActiveRequest(this.activeRequest)?.address && !readIsEditing(this.isEditing)) {
            Log.d("COORDS_DEBUG", "UI: Automatic update triggered: $geoAddress")
            // The visible address text is updated before the view model stores the address and
            // coordinates.
            writeAddressText(this.addressText, geoAddress)
            viewModel.saveServiceLocation(geoAddress, target.latitude, target.longitude)
        }
    }
}
