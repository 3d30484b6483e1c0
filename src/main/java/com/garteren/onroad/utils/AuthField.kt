package com.garteren.onroad.utils

// ========== CLASS PARA MAPEAR ERRORES DE AUTH ==========

/**
 * Campo específico que tiene el error
 */
enum class AuthField {
    /**
     * Each value names the input that shows a FieldError.
     */
    EMAIL,
    PASSWORD,
    NAME
}
