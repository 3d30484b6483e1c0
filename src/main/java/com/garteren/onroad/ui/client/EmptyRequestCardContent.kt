/*
 * Draws a centered empty-state block: a check icon, a bold title, a gray hint and a full-width
 * button. The button is the only interactive part. It logs the tap and then calls onGoHome, and
 * the composable holds no state of its own, so what happens next depends on the caller.
 */
package com.garteren.onroad.ui.client

import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garteren.onroad.ui.theme.AmberPrimary

/**
 * Because this is an extension on ColumnScope, it can only be called inside a Column's content
 * lambda. The body still lays everything out in its own nested Column.
 */
@Composable
fun ColumnScope.EmptyRequestCardContent(
    onGoHome: () -> Unit
) {
    // fillMaxWidth comes before padding, so the block spans the full width and its content is
    // inset by 32 dp on every side.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // With a null contentDescription, accessibility services skip the icon, and the title text
        // carries the meaning. Color(Long) reads the number as a packed ARGB value.
        Icon(
            imageVector = Icons.Filled.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = Color(4281152585L)
        )
        // The gaps are uneven on purpose: 12 dp under the icon, 6 dp between title and hint, and
        // 16 dp before the button.
        Spacer(
            modifier = Modifier.height(12.dp)
        )
        Text(
            text = "Sin solicitudes activas",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(
            modifier = Modifier.height(6.dp)
        )
        // horizontalAlignment already centers the text box, so TextAlign.Center only matters when
        // the hint wraps onto several lines.
        Text(
            text = "Crea un servicio desde el inicio para comenzar",
            color = Color.Gray,
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
        Spacer(
            modifier = Modifier.height(16.dp)
        )
        // The click is logged before onGoHome so the log shows the tap even when navigation fails.
        Button(
            onClick = {
                Log.d("NAV_DEBUG", "UI: User clicked 'IR AL INICIO' in empty state card.")
                onGoHome()
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = AmberPrimary
            )
        ) {
            Text(text = "IR AL INICIO")
        }
    }
}
