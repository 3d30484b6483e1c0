/*
 * Draws up to three map markers, each shown on its own. A red marker sits at the active request's
 * location, with its address as the snippet. An azure marker shows the user's location when
 * location data exists. A third marker shows the request's provider, but only when the provider
 * has both latitude and longitude.
 */
package com.garteren.onroad.ui.client

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.garteren.onroad.data.models.ServiceRequest

class ActiveRequestMarkers(
    private val activeRequest: State<ServiceRequest?>,
    private val locationData: State<DashboardViewModel.LocationData?>
) {
    @Composable
    private fun invoke() {
        val active = readActiveRequest(this.activeRequest)
        if (active != null) {
            // A new MarkerState is built on each composition, so the marker follows the request's
            // current coordinates.
            Marker(
                state = MarkerState(position = LatLng(active.latDouble, active.lngDouble)),
                title = "Ubicación del Servicio",
                icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED),
                snippet = active.address
            )
        }
        val loc = readLocationData(this.locationData)
        if (loc != null) {
            Marker(
                state = MarkerState(position = LatLng(loc.lat, loc.lng)),
                title = "Tu Ubicación",
                icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)
            )
        }
        // The request is read again here, not reused from active. Its provider marker is skipped
        // if either coordinate is null.
        readActiveRequest(this.activeRequest)?.provider?.let { prov ->
            if (prov.lat != null && prov.lng != null) {
                Marker(
                    state = MarkerState(position = LatLng(prov.lat, prov.lng)),
                    title = "Especialista: ${prov.name}",
                    icon = BitmapDescriptorFactory.defaultMarker(30f)
                )
            }
        }
    }
}
