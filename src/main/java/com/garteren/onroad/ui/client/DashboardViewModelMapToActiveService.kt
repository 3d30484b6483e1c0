/*
 * Maps each UI state in the flow to its service request, or to null when the state is not a
 * success.
 */
package com.garteren.onroad.ui.client

import com.garteren.onroad.data.models.ServiceRequest
import com.garteren.onroad.utils.UiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

fun Flow<UiState<*>?>.mapToActiveService(): Flow<ServiceRequest?> =
            map { toActiveService(it) }
