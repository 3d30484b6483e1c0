/*
 * Inner content of the rating submit button: a small spinner while a submission is in progress,
 * otherwise the send label, both drawn in the same color.
 */
package com.garteren.onroad.ui.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.RatingSubmitContent(isSubmitting: Boolean)
{
    // While isSubmitting is true, the 24 dp spinner replaces the label entirely.
    if (isSubmitting)
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = Color(0xFF472A00),
            strokeWidth = 2.dp
        )
    else Text(
        text = "ENVIAR CALIFICACIÓN",
        color = Color(0xFF472A00),
        fontWeight = FontWeight.ExtraBold
    )
}
