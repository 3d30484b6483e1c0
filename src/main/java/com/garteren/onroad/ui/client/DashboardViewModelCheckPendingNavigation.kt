/*
 * Asks for navigation to a request's active service screen, using a route built from the request's
 * id.
 */
package com.garteren.onroad.ui.client

import android.util.Log
import androidx.lifecycle.viewModelScope
import com.garteren.onroad.data.models.ServiceRequest
import kotlinx.coroutines.launch

fun DashboardViewModel.checkPendingNavigation(activeReq: ServiceRequest) {
        // Launching in the view model scope lets a caller that cannot suspend still emit.
        viewModelScope.launch {
            Log.d("NAV_DEBUG", "VM: ON_RESUME trigger detected. Emitting active_service/${activeReq.id}")
            _navigationEvent.emit("active_service/${activeReq.id}")
        }
    }
