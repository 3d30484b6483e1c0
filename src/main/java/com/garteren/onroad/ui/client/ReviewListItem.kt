/*
 * Renders the review at a given list index as a lazy list item, followed by a fixed vertical gap.
 */
package com.garteren.onroad.ui.client

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garteren.onroad.data.models.Review

internal class ReviewListItem(
    private val items: List<Review>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must be within the list's bounds, or indexing throws.
        val review = items[index]
        ReviewItem(review = review)
        Spacer(modifier = Modifier.height(12.dp))
    }
}
