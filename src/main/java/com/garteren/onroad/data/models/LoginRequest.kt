/*
 * Holds an email and password pair as two non-null strings for sending.
 */
package com.garteren.onroad.data.models

data class LoginRequest(
    val email: String,
    val password: String
)
