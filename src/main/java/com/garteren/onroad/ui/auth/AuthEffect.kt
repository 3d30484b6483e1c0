/*
 * Defines auth effects; the one subtype asks for dashboard navigation and carries a role string.
 */
package com.garteren.onroad.ui.auth

sealed class AuthEffect {
    data class NavigateToDashboard(val role: String) : AuthEffect()
}
