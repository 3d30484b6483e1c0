/*
 * Emits the active service route for a bare service id, from a coroutine in the view model scope,
 * so callers need not suspend.
 */
package com.garteren.onroad.ui.client

import android.util.Log
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun DashboardViewModel.emitNavigationToActiveService(serviceId: Int) {
        viewModelScope.launch {
            Log.d("NAV_DEBUG", "VM: Emitting navigation to active service - ID: $serviceId, Timestamp: ${System.currentTimeMillis()}")
            _navigationEvent.emit("active_service/$serviceId")
        }
    }
