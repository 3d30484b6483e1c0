/*
 * Wraps a payload of any type T together with a success flag.
 */
package com.garteren.onroad.data.models

data class ApiResponse<T>(
    val success: Boolean,
    val data: T
)
