/*
 * Draws one star whose colour comes from comparing its index with a mutable rating. Reading
 * intValue during composition makes the star recompose when the rating changes.
 */
package com.garteren.onroad.ui.provider

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garteren.onroad.ui.theme.AmberPrimary

// A single star of the rating row; filled colour up to the current rating.
internal class RatingStarContent(
    private val index: Int,
    private val rating: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        // The comparison is inclusive, so with a rating of 3 the stars at index 3 and below take
        // AmberPrimary, while index 4 and up stay dark.
        Icon(
            Icons.Default.Star,
            null,
            modifier = Modifier.size(32.dp),
            tint = if (index <= rating.intValue) AmberPrimary else Color(0xFF2D3449)
        )
    }
}
