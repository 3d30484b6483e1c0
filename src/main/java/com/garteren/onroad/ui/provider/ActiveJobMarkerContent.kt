package com.garteren.onroad.ui.provider

import androidx.compose.runtime.Composable

import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.garteren.onroad.data.models.ServiceRequest

// Map marker for the job location; the client's name is the title, the address the snippet.
internal class ActiveJobMarkerContent(
    private val job: ServiceRequest,
) {
    @Composable
    operator fun invoke() {
        // A fresh MarkerState is created on each recomposition, so the position always follows the
        // job's current coordinates.
        Marker(
            state = MarkerState(position = LatLng(job.latDouble, job.lngDouble)),
            icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED),
            snippet = job.address,
            title = "Cliente: ${job.client?.name}"
        )
    }
}
