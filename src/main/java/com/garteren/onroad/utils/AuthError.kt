/*
 * An auth failure is either a field-bound message or a general, possibly retryable one.
 */
package com.garteren.onroad.utils

sealed class AuthError {
    data class FieldError(
        val field: AuthField,
        val message: String
    ) : AuthError()

    data class GeneralError(
        val message: String,
        val canRetry: Boolean = false
    ) : AuthError()
}
