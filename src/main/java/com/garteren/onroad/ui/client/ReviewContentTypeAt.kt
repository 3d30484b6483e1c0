/*
 * Maps a list index to the content type of the review at that index.
 */
package com.garteren.onroad.ui.client

import com.garteren.onroad.data.models.Review

internal class ReviewContentTypeAt(
    private val contentType: (Review) -> Any?,
    private val items: List<Review>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
