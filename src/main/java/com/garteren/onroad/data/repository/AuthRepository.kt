/*
 * Wraps the authentication, country, profile and push-token endpoints of ApiService so that each
 * returns a UiState instead of a raw Retrofit response. Every method runs its request through the
 * inherited safeApiCall, which turns HTTP failures, empty bodies and exceptions into
 * UiState.Error. Only getUserProfile inspects the result further. The class holds no state beyond
 * the injected service, so its methods can be called in any order.
 */
package com.garteren.onroad.data.repository

import android.util.Log
import com.garteren.onroad.data.api.ApiService
import com.garteren.onroad.data.models.AuthResponse
import com.garteren.onroad.data.models.Country
import com.garteren.onroad.data.models.FcmTokenRequest
import com.garteren.onroad.data.models.LoginRequest
import com.garteren.onroad.data.models.RegisterRequest
import com.garteren.onroad.data.models.User
import com.garteren.onroad.utils.UiState
import javax.inject.Inject

class AuthRepository @Inject constructor(
    private val apiService: ApiService
) : BaseRepository() {


    suspend fun login(request: LoginRequest): UiState<AuthResponse> {
        return safeApiCall {
            apiService.login(request)
        }
    }

    suspend fun register(request: RegisterRequest): UiState<AuthResponse> {
        return safeApiCall {
            apiService.register(request)
        }
    }

    suspend fun getCountries(): UiState<List<Country>> {
        return safeApiCall {
            apiService.getActiveCountries()
        }
    }

    /**
     * Re-checks the Success payload for null and rebuilds each other state, so callers get a
     * UiState<User> in which a missing profile becomes an error.
     */
    suspend fun getUserProfile(): UiState<User> {
        val result = safeApiCall {
            apiService.getUser()
        }

        return when (result) {
            is UiState.Success -> {
                val user = result.data
                if (user != null) {
                    UiState.Success(user)
                } else {
                    Log.e("ONROAD_DEBUG", "getUserProfile: Direct User data is null")
                    // Code 200 here means the HTTP exchange itself succeeded and the failure lies
                    // in its content.
                    UiState.Error("Error: Perfil no encontrado", 200)
                }
            }
            is UiState.Error -> UiState.Error(result.message, result.code)
            is UiState.Loading -> UiState.Loading
            else -> UiState.Idle
        }
    }

    /**
     * The bare token string is wrapped in FcmTokenRequest before being sent.
     */
    suspend fun updateFcmToken(token: String): UiState<Unit> {
        return safeApiCall {
            apiService.updateFcmToken(
                FcmTokenRequest(fcmToken = token)
            )
        }
    }
}
