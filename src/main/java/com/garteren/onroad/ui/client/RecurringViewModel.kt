/*
 * Manages recurring scheduled services through the repository: listing them, creating one,
 * confirming a reminder and switching a service's status. Each action has its own state flow. Each
 * action sets its flow to Loading, then stores whatever UiState the repository returns, so the
 * flows change independently of each other. A successful status toggle also reloads the list, and
 * resetStates returns the three action flows to Idle without touching the list.
 */
package com.garteren.onroad.ui.client

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garteren.onroad.data.models.RecurringSetupRequest
import com.garteren.onroad.data.models.ScheduledService
import com.garteren.onroad.data.models.ServiceRequest
import com.garteren.onroad.data.repository.ServiceRepository
import com.garteren.onroad.utils.UiState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class RecurringViewModel @Inject constructor(
    private val repository: ServiceRepository
) : ViewModel() {

    //lista de servicios recurrentes
    private val _listState = MutableStateFlow<UiState<List<ScheduledService>>>(UiState.Idle)
    val listState = _listState.asStateFlow()

    //creacion de servicio recurrente
    private val _setupState = MutableStateFlow<UiState<ScheduledService>>(UiState.Idle)
    val setupState = _setupState.asStateFlow()

    //confirm para el recordatorio
    private val _confirmState = MutableStateFlow<UiState<ServiceRequest>>(UiState.Idle)
    val confirmState = _confirmState.asStateFlow()

    //cambio de estado del servicio
    private val _toggleState = MutableStateFlow<UiState<ScheduledService>>(UiState.Idle)
    val toggleState = _toggleState.asStateFlow()

    //carga la lista de servicios recurrentes
    fun fetchRecurringServices() {
        viewModelScope.launch {
            _listState.value = UiState.Loading
            // The repository already returns a UiState, so its result replaces Loading directly
            // with no mapping step.
            _listState.value = repository.getRecurringServices()
        }
    }

    //crea el servicio recurrente
    fun setupRecurringService(request: RecurringSetupRequest) {
        viewModelScope.launch {
            _setupState.value = UiState.Loading
            _setupState.value = repository.createRecurringService(request)
        }
    }

    //call para la confirmacion
    fun confirmReminder(scheduledId: Int) {
        viewModelScope.launch {
            _confirmState.value = UiState.Loading
            // The confirmation result is a ServiceRequest rather than a ScheduledService, which is
            // why this flow has its own type.
            _confirmState.value = repository.confirmRecurringService(scheduledId)
        }
    }

    //call para el toggle, recarga la lista si hubo exito
    fun toggleServiceStatus(id: Int, newStatus: String) {
        viewModelScope.launch {
            _toggleState.value = UiState.Loading
            val resultState = repository.toggleRecurringService(id, newStatus)
            _toggleState.value = resultState

            // Only a Success result triggers a reload. fetchRecurringServices launches a separate
            // coroutine, so listState goes back to Loading after toggleState already holds the
            // result.
            if (resultState is UiState.Success) {
                fetchRecurringServices()
            }
        }
    }

    //resetear estados de UI
    fun resetStates() {
        // listState is left as it is, so the loaded list stays visible after the action states are
        // cleared.
        _setupState.value = UiState.Idle
        _confirmState.value = UiState.Idle
        _toggleState.value = UiState.Idle
    }
}
