/*
 * Renders a bold row label whose wording and color depend only on whether an active service
 * request is present.
 */
package com.garteren.onroad.ui.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.garteren.onroad.data.models.ServiceRequest

internal class ActiveRequestLabel(
    private val activeRequest: ServiceRequest?,
) {
    @Composable
    fun RowScope.Label() {
        // Both properties test the same nullable field, so a null request gives the light gray
        // fallback text.
        Text(
            text = if (activeRequest != null) "Continuar Solicitud" else "Sin Solicitud Activa",
            color = if (activeRequest != null) Color.White else Color.LightGray,
            fontWeight = FontWeight.Bold
        )
    }
}
