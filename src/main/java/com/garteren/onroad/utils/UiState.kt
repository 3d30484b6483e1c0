package com.garteren.onroad.utils

/**
 * Result of every repository call (BaseRepository.safeApiCall) and the screen state of the view models.
 */
sealed class UiState<out T> {
    object Idle : UiState<Nothing>()
    object Loading : UiState<Nothing>()
    data class Success<out T>(val data: T) : UiState<T>()
    /**
     * code is the HTTP status; it is null when no response came, as with the no-connection error.
     */
    data class Error(val message: String, val code: Int? = null) : UiState<Nothing>()
}
