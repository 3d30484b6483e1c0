/*
 * Runs the sign-in and sign-up flow. onEvent sends each UI event to login, register or the error
 * reset. Login and register each run in viewModelScope: they mark the shared AuthViewState as
 * loading and call AuthRepository. On success they store the token and role, start the push-token
 * sync and emit a one-time navigation effect; on error they turn the failure into field or general
 * messages. Screen state sits in a StateFlow, navigation goes out through a SharedFlow, and
 * fetchCountries fills the country list on its own.
 */
package com.garteren.onroad.ui.auth

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import com.garteren.onroad.data.models.LoginRequest
import com.garteren.onroad.data.models.RegisterRequest
import com.garteren.onroad.data.repository.AuthRepository
import com.garteren.onroad.utils.AuthError
import com.garteren.onroad.utils.AuthErrorMapper
import com.garteren.onroad.utils.DataStoreManager
import com.garteren.onroad.utils.UiState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class AuthViewModel @Inject constructor(
    private val repository: AuthRepository,
    private val dataStoreManager: DataStoreManager
) : ViewModel() {

    /**
     * Every change goes through update, which applies each change atomically, so the coroutines
     * launched here can change different fields without losing each other's writes.
     */
    private val _viewState = MutableStateFlow(AuthViewState())
    val viewState: StateFlow<AuthViewState> = _viewState.asStateFlow()

    /**
     * With no replay and no buffer, emit waits until the active collectors take the effect, and an
     * effect emitted while nothing collects is dropped.
     */
    private val _effects = MutableSharedFlow<AuthEffect>()
    val effects: SharedFlow<AuthEffect> = _effects.asSharedFlow()

    fun onEvent(event: AuthEvent) {
        when (event) {
            is AuthEvent.LoginClicked -> login(event.email, event.pass)
            is AuthEvent.RegisterClicked -> register(event.name, event.email, event.password, event.role, event.countryId, event.referredByEmail)
            is AuthEvent.ErrorDismissed -> resetState()
        }
    }

    private fun login(email: String, pass: String) {
        viewModelScope.launch {
            // Errors are cleared in the same update that sets loading, so a message from the last
            // attempt does not stay on screen during the new request.
            _viewState.update { it.copy(isLoading = true, fieldErrors = emptyMap(), generalError = null) }
            
            val result = repository.login(LoginRequest(email, pass))
            
            // Any other UiState result changes nothing here, so only the isLoading reset below
            // applies.
            if (result is UiState.Success) {
                // The token and role are written before the effect is emitted, so whatever the
                // dashboard opens can already read them.
                dataStoreManager.saveToken(result.data.token)
                dataStoreManager.saveRole(result.data.user.role)
                
                // Sync FCM token immediately after login
                syncFcmToken()
                
                // The role travels with the effect so the collector can choose the destination
                // without reading storage.
                _effects.emit(AuthEffect.NavigateToDashboard(result.data.user.role))
            } else if (result is UiState.Error) {
                // At most one field error is kept. A mapped error that is neither FieldError nor
                // GeneralError leaves both error slots empty.
                val authError = AuthErrorMapper.map(result)
                _viewState.update {
                    it.copy(
                        fieldErrors = if (authError is AuthError.FieldError) mapOf(authError.field to authError.message) else emptyMap(),
                        generalError = (authError as? AuthError.GeneralError)?.message
                    )
                }
            }
            
            // This runs after either branch. On success it waits until the navigation emit
            // returns.
            _viewState.update { it.copy(isLoading = false) }
        }
    }

    private fun register(
        name: String, 
        email: String, 
        pass: String, 
        role: String,
        countryId: Int? = null,
        referredByEmail: String? = null
    ) {
        viewModelScope.launch {
            _viewState.update { it.copy(isLoading = true, fieldErrors = emptyMap(), generalError = null) }
            
            // passwordConfirmation always gets the same value as password, so the request always
            // carries two matching passwords.
            val result = repository.register(
                RegisterRequest(
                    name = name, 
                    email = email, 
                    password = pass, 
                    passwordConfirmation = pass, 
                    role = role,
                    countryId = countryId,
                    referredByEmail = referredByEmail
                )
            )
            
            if (result is UiState.Success) {
                dataStoreManager.saveToken(result.data.token)
                dataStoreManager.saveRole(result.data.user.role)
                
                // Sync FCM token immediately after registration
                syncFcmToken()
                
                _effects.emit(AuthEffect.NavigateToDashboard(result.data.user.role))
            } else if (result is UiState.Error) {
                val authError = AuthErrorMapper.map(result)
                _viewState.update {
                    it.copy(
                        fieldErrors = if (authError is AuthError.FieldError) mapOf(authError.field to authError.message) else emptyMap(),
                        generalError = (authError as? AuthError.GeneralError)?.message
                    )
                }
            }
            
            _viewState.update { it.copy(isLoading = false) }
        }
    }

    /**
     * A failed fetch is ignored and the countries list keeps its previous value.
     */
    fun fetchCountries() {
        viewModelScope.launch {
            val result = repository.getCountries()
            if (result is UiState.Success) {
                _viewState.update { it.copy(countries = result.data) }
            }
        }
    }

    /**
     * Only the errors are cleared; isLoading and countries stay as they are.
     */
    fun resetState() {
        _viewState.update { it.copy(fieldErrors = emptyMap(), generalError = null) }
    }

    private fun syncFcmToken() {
        // The Task listener fires later, so login and register emit navigation without waiting for
        // the token.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("ONROAD_FCM", "Fetching FCM registration token failed", task.exception)
                return@addOnCompleteListener
            }

            val token = task.result
            Log.d("ONROAD_FCM", "FCM Token Fetched for Sync")

            // Perform the network sync in a coroutine
            viewModelScope.launch {
                try {
                    // A null token makes !! throw, and the catch below logs it like any other
                    // exception.
                    val result = repository.updateFcmToken(token!!)
                    if (result is UiState.Success) {
                        Log.d("ONROAD_FCM", "FCM Token Sync Result: SUCCESS")
                    } else if (result is UiState.Error) {
                        Log.e("ONROAD_FCM", "FCM Token Sync Result: FAILED (${result.message})")
                    }
                } catch (e: Exception) {
                    Log.e("ONROAD_FCM", "FCM Token Sync Exception", e)
                }
            }
        }
    }
}
