package com.garteren.onroad.ui.client

import com.garteren.onroad.data.models.Review

// Maps a list index to the key of the review at that position.
internal class ReviewKeyAt(
    private val key: (Review) -> Any,
    private val items: List<Review>,
) : (Int) -> Any {
    /**
     * The index must be within items, or the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
