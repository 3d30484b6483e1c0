/*
 * Immutable auth screen state. fieldErrors maps each failing field to its message, and a missing
 * key means the field is valid.
 */
package com.garteren.onroad.ui.auth

import com.garteren.onroad.data.models.Country
import com.garteren.onroad.utils.AuthField

data class AuthViewState(
    val isLoading: Boolean = false,
    val fieldErrors: Map<AuthField, String> = emptyMap(),
    val generalError: String? = null,
    val countries: List<Country> = emptyList()
)
