/*
 * Turns a UiState.Error into an AuthError. Code 401 always becomes a password field error. Every
 * other code, 422 included, goes through keyword classification of the lowercased message. That
 * classification first swaps a few known English server messages for Spanish text, then picks a
 * field or general error by the first matching keyword group.
 */
package com.garteren.onroad.utils

object AuthErrorMapper {
    fun map(error: UiState.Error): AuthError {
        val code = error.code

        return when {
            // ===== ERRORES DE LOGIN =====
            code == 401 -> {
                // For 401 the server message is ignored, and the field error always carries the
                // fixed Spanish text.
                AuthError.FieldError(
                    field = AuthField.PASSWORD,
                    message = "Credenciales inválidas"
                )
            }

            // ===== ERRORES DE REGISTRO (HTTP 422) =====
            code == 422 -> {
                classifyByKeywords(error.message)
            }

            // ===== OTROS ERRORES (red, timeout, etc.) =====
            else -> classifyByKeywords(error.message)
        }
    }

    /**
     * Clasifica errores según palabras clave en el mensaje
     */
    private fun classifyByKeywords(originalMessage: String): AuthError {
        // Matching uses this lowercased copy, but when no translation applies the result keeps the
        // original casing.
        val message = originalMessage.lowercase()

        // Reemplazar mensajes en inglés por español
        val translatedMessage = when {
            message.contains("invalid login details") -> "Credenciales inválidas"
            message.contains("email has already been taken") -> "Este correo electrónico ya está registrado"
            message.contains("password field is required") -> "La contraseña es obligatoria"
            message.contains("email field is required") -> "El correo electrónico es obligatorio"
            message.contains("sin conexión") || message.contains("connection") || message.contains("timeout") ->
                "Error de conexión. Por favor, intenta de nuevo."
            else -> originalMessage
        }

        // Branch order settles overlaps: "The email field is required" holds both a translation
        // key and "email", so it becomes an EMAIL error even though "field" might suggest others.
        return when {
            // Email / Correo electrónico
            message.contains("correo") || message.contains("email") -> {
                AuthError.FieldError(
                    field = AuthField.EMAIL,
                    message = translatedMessage
                )
            }

            // Contraseña / Password
            message.contains("contraseña") || message.contains("password") ||
                    message.contains("invalid login") || message.contains("credenciales") -> {
                AuthError.FieldError(
                    field = AuthField.PASSWORD,
                    message = translatedMessage
                )
            }

            // Nombre / Name
            message.contains("nombre") || message.contains("name") -> {
                // This is a plain substring test, so text like "username" lands here if no earlier
                // branch matched.
                AuthError.FieldError(
                    field = AuthField.NAME,
                    message = translatedMessage
                )
            }

            // Errores de red/conexión
            message.contains("conexión") || message.contains("network") ||
                    message.contains("timeout") || message.contains("servidor") ||
                    message.contains("connection") -> {
                // Only these network-like messages are marked retryable, the ones translated as a
                // connection error among them.
                AuthError.GeneralError(
                    message = translatedMessage,
                    canRetry = true
                )
            }

            // Error general
            else -> {
                // A message with no keyword at all is returned as-is and marked not retryable.
                AuthError.GeneralError(
                    message = translatedMessage,
                    canRetry = false
                )
            }
        }
    }


}
