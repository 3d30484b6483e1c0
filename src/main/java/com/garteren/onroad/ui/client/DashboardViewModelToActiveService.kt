package com.garteren.onroad.ui.client

import com.garteren.onroad.data.models.ServiceRequest
import com.garteren.onroad.utils.UiState

// Only a successful state carries a service request; any other state maps to null.
fun toActiveService(value: UiState<*>?): ServiceRequest? =
                (value as? UiState.Success<*>)?.data as ServiceRequest?
