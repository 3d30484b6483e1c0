/*
 * Shows the active request's status as small, bold, padded uppercase text in the supplied color. A
 * fixed placeholder appears whenever there is no request or no status.
 */
package com.garteren.onroad.ui.client

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garteren.onroad.data.models.ServiceRequest

class ActiveRequestStatusText(
    private val statusColor: Color,
    private val activeRequest: State<ServiceRequest?>
) {
    @Composable
    fun invoke() {
        val active = readActiveRequest(this.activeRequest)
        val status = active?.status
        Text(
            text = status?.uppercase() ?: "SOLICITUD INICIADA...",
            color = statusColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
        )
    }
}
