/*
 * Holds a profile screen's state as separate StateFlows for the user, the country list, profile
 * edits, verification uploads, the chosen country and provider services. Construction starts
 * loading the profile and the countries at once. Each action launches a coroutine in
 * viewModelScope that sets Loading and then stores whatever UiState the repository returns. A
 * successful result from updateProfile, uploadPhoto or updateLocation also replaces the main user
 * state, so the screen shows the new user without another fetch.
 */
package com.garteren.onroad.ui.shared

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garteren.onroad.data.models.Country
import com.garteren.onroad.data.models.ProviderServicesResponse
import com.garteren.onroad.data.models.User
import com.garteren.onroad.data.repository.AuthRepository
import com.garteren.onroad.data.repository.ProfileRepository
import com.garteren.onroad.utils.LocationHelper
import com.garteren.onroad.utils.UiState
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.MultipartBody

@HiltViewModel
class ProfileViewModel @Inject constructor(
    private val repository: ProfileRepository,
    private val authRepository: AuthRepository,
    @ApplicationContext private val context: Context
) : ViewModel() {

    val locationHelper = LocationHelper(context)

    /**
     * Starts as Loading rather than Idle, matching the loadProfile call that init makes right
     * away.
     */
    private val _uiState = MutableStateFlow<UiState<User>>(UiState.Loading)
    val uiState: StateFlow<UiState<User>> = _uiState.asStateFlow()

    private val _countriesState = MutableStateFlow<UiState<List<Country>>>(UiState.Idle)
    val countriesState: StateFlow<UiState<List<Country>>> = _countriesState.asStateFlow()

    /**
     * Shared by updateProfile, uploadPhoto and updateLocation, so collectors see the result of
     * whichever of these wrote last.
     */
    private val _updateState = MutableStateFlow<UiState<User>>(UiState.Idle)
    val updateState: StateFlow<UiState<User>> = _updateState.asStateFlow()

    /**
     * Used only by uploadVerification; its Any type means a success here is never copied into
     * uiState.
     */
    private val _uploadState = MutableStateFlow<UiState<Any>>(UiState.Idle)
    val uploadState: StateFlow<UiState<Any>> = _uploadState.asStateFlow()

    /**
     * Only selectCountry writes this; updateProfile takes its countryId from the caller, not from
     * this flow.
     */
    private val _selectedCountry = MutableStateFlow<Country?>(null)
    val selectedCountry: StateFlow<Country?> = _selectedCountry.asStateFlow()

    // Provider services state
    private val _providerServices = MutableStateFlow<UiState<ProviderServicesResponse>>(UiState.Idle)
    val providerServices: StateFlow<UiState<ProviderServicesResponse>> = _providerServices.asStateFlow()

    init {
        loadProfile()
        loadCountries()
    }

    fun loadProfile() {
        viewModelScope.launch {
            _uiState.value = UiState.Loading
            _uiState.value = repository.getProfile()
        }
    }

    fun loadCountries() {
        viewModelScope.launch {
            _countriesState.value = UiState.Loading
            _countriesState.value = authRepository.getCountries()
        }
    }

    /**
     * countryId and radius may be null and are passed to the repository unchanged; radius defaults
     * to null when omitted.
     */
    fun updateProfile(id: Int, name: String, phone: String, countryId: Int?, radius: Int? = null) {
        viewModelScope.launch {
            _updateState.value = UiState.Loading
            val result = repository.updateProfile(id, name, phone, countryId, radius)
            _updateState.value = result
            // Refresh uiState with updated profile
            if (result is UiState.Success) _uiState.value = result
        }
    }

    fun uploadPhoto(id: Int, photo: MultipartBody.Part) {
        viewModelScope.launch {
            _updateState.value = UiState.Loading
            val result = repository.uploadPhoto(id, photo)
            _updateState.value = result
            if (result is UiState.Success) _uiState.value = result  // sync updated user
        }
    }

    fun uploadVerification(
        id: Int, legalIdFront: MultipartBody.Part,
        legalIdBack: MultipartBody.Part, selfieVerification: MultipartBody.Part
    ) {
        viewModelScope.launch {
            _uploadState.value = UiState.Loading
            _uploadState.value = repository.uploadVerification(id, legalIdFront, legalIdBack, selfieVerification)
        }
    }

    fun selectCountry(country: Country) {
        _selectedCountry.value = country
    }

    fun updateLocation(id: Int, lat: Double, lng: Double, address: String) {
        viewModelScope.launch {
            _updateState.value = UiState.Loading
            // Passes id and only the location fields by name, so the call relies on the
            // repository's defaults for name, phone, countryId and radius.
            val result = repository.updateProfile(id, lat = lat, lng = lng, address = address)
            _updateState.value = result
            // Refresh uiState with the updated user
            if (result is UiState.Success) _uiState.value = result
        }
    }

    fun loadProviderServices() {
        viewModelScope.launch {
            _providerServices.value = UiState.Loading
            _providerServices.value = repository.getProviderServices()
        }
    }

    /**
     * Sets no Loading state, and a failed result is dropped, leaving providerServices at its last
     * value. On success the whole list is fetched again, which briefly shows Loading before the
     * new list arrives.
     */
    fun updateProviderService(categoryId: Int, isEnabled: Boolean, customPrice: Double?) {
        viewModelScope.launch {
            val result = repository.updateProviderService(categoryId, isEnabled, customPrice)
            if (result is UiState.Success) {
                // Refresh the list so UI reflects the change
                loadProviderServices()
            }
        }
    }
}
