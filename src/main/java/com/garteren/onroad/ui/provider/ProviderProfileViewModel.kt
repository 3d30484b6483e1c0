/*
 * Loads the current user's profile as soon as the view model is created, and updates the
 * provider's service radius. A successful update stores the returned User in both flows, so the
 * screen shows the new data without a second load.
 */
package com.garteren.onroad.ui.provider

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garteren.onroad.data.models.User
import com.garteren.onroad.data.repository.ProfileRepository
import com.garteren.onroad.utils.UiState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class ProviderProfileViewModel @Inject constructor(
    private val repository: ProfileRepository
) : ViewModel() {

    /**
     * Starts as Loading instead of Idle because init calls loadProfile right away.
     */
    private val _uiState = MutableStateFlow<UiState<User>>(UiState.Loading)
    val uiState: StateFlow<UiState<User>> = _uiState.asStateFlow()

    private val _updateState = MutableStateFlow<UiState<User>>(UiState.Idle)
    val updateState: StateFlow<UiState<User>> = _updateState.asStateFlow()

    init {
        loadProfile()
    }

    fun loadProfile() {
        viewModelScope.launch {
            _uiState.value = UiState.Loading
            _uiState.value = repository.getProfile()
        }
    }

    fun updateProviderConfig(id: Int, radius: Int) {
        viewModelScope.launch {
            _updateState.value = UiState.Loading
            val result = repository.updateProfile(id, serviceRadius = radius)
            _updateState.value = result

            //si hubo exito actualizar la ui
            if (result is UiState.Success) {
                // Both flows share the type UiState<User>, so the result can be assigned here
                // directly. On failure, uiState keeps the previously loaded profile.
                _uiState.value = result
            }
        }
    }

    fun resetUpdateState() {
        // Only the update flow is cleared, and the displayed profile stays as it is.
        _updateState.value = UiState.Idle
    }
}
