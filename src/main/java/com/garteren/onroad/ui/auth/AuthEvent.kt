/*
 * Models auth user actions as events: login, registration with optional country ID and referrer
 * email, and dismissing an error.
 */
package com.garteren.onroad.ui.auth

sealed class AuthEvent {
    data class LoginClicked(val email: String, val pass: String) : AuthEvent()
    data class RegisterClicked(val name: String, val email: String, val password: String, val role: String, val countryId: Int?, val referredByEmail: String?) : AuthEvent()
    object ErrorDismissed : AuthEvent()
}
