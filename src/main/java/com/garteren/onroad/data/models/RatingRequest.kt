/*
 * Request body carrying a numeric rating with optional review text, which may be null.
 */
package com.garteren.onroad.data.models

data class RatingRequest(
    val rating: Int,
    val review: String?
)
