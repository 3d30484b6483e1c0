/*
 * Renders the confirm button. On click it reads the description and address states and calls
 * onConfirm only when both hold non-blank text, passing them along with the service id and the
 * camera's current target coordinates.
 */
package com.garteren.onroad.ui.client

import android.util.Log
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garteren.onroad.ui.theme.AmberPrimary
import com.google.maps.android.compose.CameraPositionState
import com.garteren.onroad.data.models.ServiceType

// Confirms the request with the description, service and the map's current target.
@Composable
internal fun RequestServiceConfirmButton(
    cameraPositionState: CameraPositionState,
    onConfirm: (String, Int, Double, Double, String) -> Unit,
    service: ServiceType,
    description: MutableState<String>,
    address: MutableState<String>,
) {
    // The enabled flag repeats the click guard. The button stays disabled until both fields hold
    // non-whitespace text, so an address of "   " keeps it off.
    Button(
        onClick = {
            val desc = description.value
            val addr = address.value
            Log.d("ONROAD_DEBUG", "Dialog: Confirmar pressed. Desc=$desc")
            if (desc.isNotBlank() && addr.isNotBlank()) {
                // The coordinates are read from the camera target at click time. Nothing here
                // links them to the address text, which is read separately.
                val target = cameraPositionState.position.target
                val finalLat = target.latitude
                val finalLng = target.longitude
                Log.d(
                    "COORDS_DEBUG",
                    "Dialog: Confirmar CLICKED - Address: $addr, Lat: $finalLat, Lng: $finalLng"
                )
                // The arguments follow onConfirm's (String, Int, Double, Double, String) order:
                // description, service id, latitude, longitude, address.
                onConfirm(desc, service.id, finalLat, finalLng, addr)
            }
        },
        enabled = description.value.isNotBlank() && address.value.isNotBlank(),
        colors = ButtonDefaults.buttonColors(
            containerColor = AmberPrimary
        ),
        content = { Text("Confirmar") }
    )
}
