/*
 * Carries a user and the token that Gson reads from access_token.
 */
package com.garteren.onroad.data.models

import com.google.gson.annotations.SerializedName

data class AuthResponse(
    val user: User,
    @SerializedName("access_token") val token: String
)
