/*
 * Wraps the profile, verification, review and provider-service endpoints of ApiService in
 * safeApiCall and returns UiState results. It keeps the last User returned by a successful
 * getProfile, updateProfile or uploadPhoto in memory. getReviews reads reviews from that cached
 * User instead of making a request, so it only has data after one of those three calls has
 * succeeded.
 */
package com.garteren.onroad.data.repository

import android.util.Log
import com.garteren.onroad.data.api.ApiService
import com.garteren.onroad.data.models.ProfileUpdateRequest
import com.garteren.onroad.data.models.ProviderInfo
import com.garteren.onroad.data.models.ProviderServiceUpdateRequest
import com.garteren.onroad.data.models.ProviderServicesResponse
import com.garteren.onroad.data.models.Review
import com.garteren.onroad.data.models.User
import com.garteren.onroad.utils.UiState
import javax.inject.Inject
import okhttp3.MultipartBody

class ProfileRepository @Inject constructor(
    private val apiService: ApiService
) : BaseRepository() {

    /**
     * Written only when one of those three calls returns Success, and read only by getReviews.
     */
    private var cachedUser: User? = null

    /**
     * El backend devuelve el perfil junto con las reseñas.
     */
    suspend fun getProfile(): UiState<User> {
        val resp = safeApiCall { apiService.getUser() }
        Log.d("ONROAD_JSON", "getProfile (merged): $resp")
        // Each state is rebuilt; any other state collapses to Idle.
        return when (resp) {
            is UiState.Success -> {
                val data = resp.data
                // A Success carrying no user is reported as an Error with code 200, and the cache
                // keeps its previous value.
                if (data != null) {
                    cachedUser = data // Guardamos en caché local para getReviews
                    UiState.Success(data)
                } else UiState.Error("Perfil no encontrado", 200)
            }
            is UiState.Error -> UiState.Error(resp.message, resp.code)
            is UiState.Loading -> UiState.Loading
            else -> UiState.Idle
        }
    }

    suspend fun updateProfile(
        id: Int,
        name: String? = null,
        phone: String? = null,
        countryId: Int? = null,
        serviceRadius: Int? = null,
        lat: Double? = null,
        lng: Double? = null,
        address: String? = null
    ): UiState<User> {
        val request = ProfileUpdateRequest(
            name = name,
            phone = phone,
            countryId = countryId,
            serviceRadius = serviceRadius,
            lat = lat,
            lng = lng,
            address = address
        )
        val resp = safeApiCall { apiService.updateProfile(id, request) }
        // A Success replaces the cached user with the returned data. If that data is null, the
        // cache is cleared and getReviews falls back to Idle.
        if (resp is UiState.Success) cachedUser = resp.data
        return resp
    }

    suspend fun uploadPhoto(id: Int, photo: MultipartBody.Part): UiState<User> {
        val resp = safeApiCall { apiService.uploadPhoto(id, photo) }
        if (resp is UiState.Success) cachedUser = resp.data
        return resp
    }

    suspend fun uploadVerification(
        id: Int,
        legalIdFront: MultipartBody.Part,
        legalIdBack: MultipartBody.Part,
        selfieVerification: MultipartBody.Part
    ): UiState<Any> {
        // The response is returned as is and does not touch the cached user.
        return safeApiCall { apiService.uploadVerification(id, legalIdFront, legalIdBack, selfieVerification) }
    }

    suspend fun getReviews(): UiState<List<Review>> {
        // Como las reseñas vienen en el User object, las devolvemos del caché si existe
        val reviews = cachedUser?.reviews
        // Idle is returned both when nothing has been loaded yet and when the cached user has no
        // reviews, so callers cannot tell these cases apart.
        return if (reviews != null) UiState.Success(reviews) else UiState.Idle
    }

    suspend fun getPublicProfile(id: Int): UiState<ProviderInfo> {
        return safeApiCall { apiService.getPublicProfile(id) }
    }

    suspend fun getProviderServices(): UiState<ProviderServicesResponse> {
        return safeApiCall { apiService.getProviderServices() }
    }

    suspend fun updateProviderService(
        categoryId: Int,
        isEnabled: Boolean,
        customPrice: Double?
    ): UiState<Any> {
        // The arguments are positional, so their order must match the ProviderServiceUpdateRequest
        // constructor. A null customPrice is passed through unchanged.
        val request = ProviderServiceUpdateRequest(categoryId, isEnabled, customPrice)
        return safeApiCall { 
            apiService.updateProviderService(request) 
        }
    }
}
