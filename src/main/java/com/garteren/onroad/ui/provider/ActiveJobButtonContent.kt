/*
 * Builds the row contents of the button that advances a job, from the next status and a label
 * supplied by the caller. The icon and the text share one dark tint, so they read as a single unit
 * on the button.
 */
package com.garteren.onroad.ui.provider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the status-advance button; the check icon is shown unless the next status is "completed".
internal class ActiveJobButtonContent(
    private val nextStatus: String,
    private val buttonText: String,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // This is an exact, case-sensitive match: any other spelling, such as "Completed", still
        // gets the icon.
        if (nextStatus != "completed") {
            Icon(Icons.Default.CheckCircle, null, tint = Color(0xFF472A00))
            // The spacer sits inside the branch, so the text has no leading gap when the icon is
            // left out.
            Spacer(Modifier.width(8.dp))
        }
        Text(buttonText, color = Color(0xFF472A00), fontWeight = FontWeight.Black, fontSize = 16.sp)
    }
}
