/*
 * Publishes a repository's service request history to the UI as a StateFlow of loading, success or
 * error states. Construction starts the first load, and each later call to loadHistory reloads and
 * replaces the state.
 */
package com.garteren.onroad.ui.shared

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.viewModelScope
import com.garteren.onroad.data.models.ServiceRequest
import com.garteren.onroad.data.repository.ServiceRepository
import com.garteren.onroad.utils.UiState
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class HistoryViewModel @Inject constructor(
    private val repository: ServiceRepository
) : ViewModel() {

    /**
     * Starts as Loading so collectors see a loading state before the first fetch finishes.
     */
    private val _uiState = MutableStateFlow<UiState<List<ServiceRequest>>>(UiState.Loading)
    val uiState: StateFlow<UiState<List<ServiceRequest>>> = _uiState.asStateFlow()

    init {
        loadHistory()
    }

    /**
     * Loads the service request history from the repository into [uiState].
     */
    fun loadHistory() {
        // The launch runs in viewModelScope, so a pending fetch is cancelled when the ViewModel is
        // cleared.
        viewModelScope.launch {
            // Resetting to Loading lets a repeated call show progress again after an earlier
            // Success or Error.
            _uiState.value = UiState.Loading
            
            android.util.Log.d("ONROAD_DEBUG", "loadHistory: Fetching history...")
            
            val result = repository.getHistory()
            // The repository already returns a UiState, so it is published unchanged.
            _uiState.value = result
            
            // Log the result for debugging
            when (result) {
                is UiState.Success -> {
                    android.util.Log.d("ONROAD_DEBUG", "loadHistory: SUCCESS - items=${result.data.size}")
                    // This guard keeps the first-item log from indexing into an empty list.
                    if (result.data.isNotEmpty()) {
                        android.util.Log.d("ONROAD_DEBUG", "loadHistory: First item ID=${result.data[0].id}, status=${result.data[0].status}")
                    }
                }
                is UiState.Error -> {
                    android.util.Log.e("ONROAD_DEBUG", "loadHistory: ERROR - ${result.message}")
                }
                else -> {}
            }
        }
    }
}
