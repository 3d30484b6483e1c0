/*
 * Hands the session manager's logout events, login state and user role to the UI as flows, and
 * passes logout requests on to it. The view model keeps no state of its own.
 */
package com.garteren.onroad.ui

import androidx.lifecycle.ViewModel
import com.garteren.onroad.data.manager.SessionManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

@HiltViewModel
class MainViewModel @Inject constructor(
    private val sessionManager: SessionManager
) : ViewModel() {

    val logoutEvent: SharedFlow<Unit> = sessionManager.logoutEvent
    val isLoggedIn: StateFlow<Boolean?> = sessionManager.isLoggedIn
    val userRole: StateFlow<String?> = sessionManager.userRole

    /**
     * This only delegates; anything emitted on logoutEvent comes from SessionManager.
     */
    fun onLogout() {
        sessionManager.logout()
    }
}
