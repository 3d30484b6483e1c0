/*
 * Drives a client's dashboard: after each non-empty session token it loads the profile, the
 * service catalogue and the client's active service request, then keeps that request fresh with a
 * polling loop that waits 12 seconds between cycles. Results are published through StateFlows,
 * mostly as UiState values, while one-shot events (navigation routes, a rating prompt, going back)
 * go through shared flows or a channel. Creating, cancelling, quoting, rating and relocating a
 * request call ServiceRepository and then write _uiState directly, often restarting the poll. A
 * manual-sync flag, held 3 seconds past each accept-quote or location save, stops an empty poll
 * from clearing the shown request. Map moves feed LocationHelper geocoding into locationState and,
 * for an open request, back to the backend.
 */
package com.garteren.onroad.ui.client

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garteren.onroad.data.models.RecurringSetupRequest
import com.garteren.onroad.data.models.ScheduledService
import com.garteren.onroad.data.models.ServiceRequest
import com.garteren.onroad.data.models.ServiceType
import com.garteren.onroad.data.models.User
import com.garteren.onroad.data.repository.ProfileRepository
import com.garteren.onroad.data.repository.ServiceRepository
import com.garteren.onroad.utils.LocationHelper
import com.garteren.onroad.utils.UiState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn

/**
 * Hilt-injected view model; all coroutines run in viewModelScope, so the polling loop and pending
 * saves are cancelled when the model is cleared.
 */
@HiltViewModel
class DashboardViewModel @Inject constructor(
    private val repository: ServiceRepository,
    private val profileRepository: ProfileRepository,
    internal val locationHelper: LocationHelper,
    internal val sessionManager: com.garteren.onroad.data.manager.SessionManager
) : ViewModel() {

    /**
     * Stays Loading until the first profile fetch answers, and goes back to Loading when the
     * session ends.
     */
    private val _userState = MutableStateFlow<UiState<User>>(UiState.Loading)
    val userState = _userState.asStateFlow()

    /**
     * The shown active request: Loading before the first check, Success(null) when nothing is
     * active, Success(request) otherwise, and Error only while no request is shown. A request with
     * id -1 is a local placeholder made by createRequest.
     */
    private val _uiState = MutableStateFlow<UiState<ServiceRequest?>>(UiState.Loading)
    val uiState = _uiState.asStateFlow()

    /**
     * Success data, or null for every other state. Its value follows _uiState only while something
     * collects it, and for 5 seconds after the last collector leaves; otherwise it keeps its last
     * value, or null if never collected, and cancelService, submitRating and saveServiceLocation
     * read that value.
     */
    val activeRequest: StateFlow<ServiceRequest?> = _uiState
        .map { (it as? UiState.Success)?.data }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Service catalogue; Loading until fetchServices answers, then its Success or Error.
     */
    private val _servicesState = MutableStateFlow<UiState<List<ServiceType>>>(UiState.Loading)
    val servicesState = _servicesState.asStateFlow()

    /**
     * Null until a location is reported; createRequest falls back to it when no coordinates are
     * passed.
     */
    private val _locationState = MutableStateFlow<LocationData?>(null)
    val locationState = _locationState.asStateFlow()

    /**
     * Idle until createRequest runs; resetOperationStates sets it back to Idle.
     */
    private val _createRequestState = MutableStateFlow<UiState<ServiceRequest>>(UiState.Idle)
    val createRequestState = _createRequestState.asStateFlow()

    /**
     * Carries routes such as "active_service/12". With no replay or buffer, a route emitted while
     * nothing collects is dropped, which checkPendingNavigation can make up for.
     */
    internal val _navigationEvent = MutableSharedFlow<String>()
    val navigationEvent = _navigationEvent.asSharedFlow()

    /**
     * Result of the last cancelService; Idle until it runs.
     */
    private val _cancelServiceState = MutableStateFlow<UiState<ServiceRequest?>>(UiState.Idle)
    val cancelServiceState = _cancelServiceState.asStateFlow()

    private val _publicProfileState = MutableStateFlow<UiState<com.garteren.onroad.data.models.ProviderInfo>>(UiState.Idle)
    val publicProfileState = _publicProfileState.asStateFlow()

    private val _ratingState = MutableStateFlow<UiState<ServiceRequest>>(UiState.Idle)
    val ratingState = _ratingState.asStateFlow()

    /**
     * Set by markRatingShown and cleared when createRequest starts a new request.
     */
    private val _hasAlreadyShownRating = MutableStateFlow(false)
    val hasAlreadyShownRating = _hasAlreadyShownRating.asStateFlow()

    /**
     * Fires when a poll sees a completed, unrated request. The replay of 1 hands the event to a
     * collector that subscribes after the poll emitted it, until createRequest resets the cache.
     */
    private val _ratingEvent = MutableSharedFlow<Unit>(replay = 1, extraBufferCapacity = 1)
    val ratingEvent = _ratingEvent.asSharedFlow()

    /**
     * Id of the last request a rating event was fired for, so later polls of the same completed
     * request do not fire it again.
     */
    private var lastRatedServiceId: Int? = null
    /**
     * The running poll loop; null, finished or cancelled when none runs.
     */
    private var pollingJob: Job? = null
    /**
     * Request id set through setTargetServiceId. While set, fetches and polls track only that id
     * and the poll sends no navigation route.
     */
    private var targetServiceId: Int? = null
    
    /**
     * Buffered channel: back events sent while nothing collects wait until a collector receives
     * them, and each is delivered once.
     */
    private val _navigateBackEvent = kotlinx.coroutines.channels.Channel<Unit>(kotlinx.coroutines.channels.Channel.BUFFERED)
    val navigateBackEvent: kotlinx.coroutines.flow.Flow<Unit> = _navigateBackEvent.receiveAsFlow()

    /**
     * True while acceptQuote or saveServiceLocation holds the sync lock; an empty poll then keeps
     * the shown request, and debouncedReverseGeocode does not save.
     */
    private val _isManualSyncInProgress = MutableStateFlow(false)
    val isManualSyncInProgress = _isManualSyncInProgress.asStateFlow()

    init {
        android.util.Log.d("RATING_DIALOG_DEBUG", "DashboardViewModel [${this.hashCode()}] initialized")
        // Loads once a session's token is stored, and again for each later session; a logout
        // drops the last user's data, so no call goes out without a token.
        viewModelScope.launch {
            // Runs for each token the session emits. A non-empty token reruns all four loads;
            // startPolling ignores the call while a loop is still running, so the loop is not
            // doubled.
            sessionManager.authToken.collect { token ->
                if (token.isNullOrEmpty()) return@collect clearSession()
                fetchProfile()
                fetchInitialActiveServices()
                startPolling()
                fetchServices()
            }
        }
    }

    /**
     * Ends the poll and forgets the target so the next session starts from Loading; the other
     * states keep their values.
     */
    private fun clearSession() {
        pollingJob?.cancel()
        targetServiceId = null
        _userState.value = UiState.Loading
        _uiState.value = UiState.Loading
    }

    /**
     * Stores whatever UiState the repository returns, Success or Error, as the user state.
     */
    private fun fetchProfile() {
        viewModelScope.launch {
            _userState.value = profileRepository.getProfile()
        }
    }

    /**
     * One-off check of the active request. Unlike the poll it never ends a loop, and it only
     * navigates when no request was shown before it answered.
     */
    private fun fetchInitialActiveServices() {
        viewModelScope.launch {
            // Wait up to 3 seconds for the session before fetching
            withTimeoutOrNull(3000L) {
                // The fetch goes ahead whether or not a token appears within the 3 seconds; the
                // timeout only bounds the wait.
                sessionManager.authToken.first { !it.isNullOrEmpty() }
            }
            val result = repository.getActiveServices()
            if (result is UiState.Success) {
                // With a target id only that id counts, even in a terminal state; without one, the
                // first request not cancelled is taken. Example: target 7 and list [5 open, 7
                // completed] gives 7; no target and [3 cancelled, 4 open] gives 4.
                val target = if (targetServiceId != null) {
                    result.data.find { it.id == targetServiceId }
                } else {
                    result.data.firstOrNull { it.status.lowercase() !in listOf("cancelled") }
                }

                // Success(null) here means "checked, nothing active", which is distinct from
                // Loading; activeRequest maps both Loading and Error to null.
                // A request already shown was opened by whoever showed it, such as a poll that
                // answered first.
                val wasActive = (_uiState.value as? UiState.Success)?.data != null
                _uiState.value = UiState.Success(target)
                
                if (target != null) {
                    android.util.Log.d("NAV_DEBUG", "VM: Initial fetch found active service #${target.id}")
                    // Only navigate if it was not shown yet, no target id is set and the service is
                    // not in a terminal state
                    if (!wasActive && targetServiceId == null && target.status.lowercase() !in listOf("completed", "cancelled", "rejected")) {
                        // The state is published first; the route follows half a second later.
                        kotlinx.coroutines.delay(500)
                        _navigationEvent.emit("active_service/${target.id}")
                    }
                }
            } else if (result is UiState.Error) {
                // A failed check replaces whatever was shown, a request included, with the error.
                _uiState.value = UiState.Error(result.message)
            }
        }
    }

    /**
     * Logs each service type on success, then publishes the result whatever it is.
     */
    private fun fetchServices() {
        viewModelScope.launch {
            val result = repository.getServicesList()
            if (result is UiState.Success) {
                result.data.forEach { service ->
                    android.util.Log.d("ONROAD_DEBUG", "Service: id=${service.id}, slug=${service.slug}, name=${service.name}")
                }
            }
            _servicesState.value = result
        }
    }

    /**
     * A loop still running is left alone; a finished or cancelled job is replaced. The loop ends
     * on a terminal status, when a shown request vanishes from the backend, or on cancellation;
     * createRequest, cancelService, withdrawQuote and setTargetServiceId start it again.
     */
    private fun startPolling() {
        if (pollingJob?.isActive == true) return
        
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            // Wait up to 3 seconds for the session before polling
            withTimeoutOrNull(3000L) {
                sessionManager.authToken.first { !it.isNullOrEmpty() }
            }
            
            android.util.Log.d("ONROAD_DEBUG", "ARCH: Polling Loop Started - Senior Architecture Mode")
            // Counts cycles for the logs only.
            var attempt = 1
            while (isActive) {
                android.util.Log.d("ONROAD_DEBUG", "ARCH: Polling Cycle #$attempt - Requesting active services...")
                val result = repository.getActiveServices()
                if (result is UiState.Success) {
                    android.util.Log.d("ONROAD_DEBUG", "ARCH: Polling Success - Received ${result.data.size} items")
                    
                    // Same choice of request as in fetchInitialActiveServices.
                    val target = if (targetServiceId != null) {
                        result.data.find { it.id == targetServiceId }
                    } else {
                        result.data.firstOrNull { it.status.lowercase() !in listOf("cancelled") }
                    }
                    
                    // Read before _uiState is overwritten, so the checks below compare against the
                    // request shown before this poll.
                    val currentLocalData = (_uiState.value as? UiState.Success)?.data
                    
                    if (target != null) {
                        android.util.Log.d("ACTIVE_DEBUG", "Polling received: ID=${target.id}, Status=${target.status}, Address=${target.address}, Provider=${target.provider?.id}")
                        android.util.Log.d("ONROAD_DEBUG", "ARCH: Active Request Found [ID: ${target.id}, Status: ${target.status}]")
                        
                        // The placeholder request (id = -1) is replaced by the backend one
                        if (currentLocalData?.id == -1) {
                            android.util.Log.d("ONROAD_DEBUG", "ARCH: REAL DATA ARRIVED. Replacing fallback (id=-1) with real ID: ${target.id}")
                        }

                        // Navigation only on the transition from "no active" to "active"
                        val wasActive = (_uiState.value as? UiState.Success)?.data != null
                        // Every found request replaces the shown one, including a placeholder with
                        // id -1 or a request whose address was just edited locally.
                        _uiState.value = UiState.Success(target)
                        
                        // This check runs before the first-detection exit below, so a request
                        // first seen as completed still fires the rating event.
                        if (target.status.lowercase() == "completed") {
                            // Show rating if it's a new service ID AND it hasn't been rated yet (rating is null)
                            if ((target.id != lastRatedServiceId) && target.rating == null) {
                                android.util.Log.d("RATING_DIALOG_DEBUG", "ARCH: Emitting rating event for service ID: ${target.id}")
                                _ratingEvent.tryEmit(Unit)
                                // Recorded after the emit, so the next poll 12 seconds later skips
                                // this id.
                                lastRatedServiceId = target.id
                            }
                        }

                        // On first detection: stop polling for finished services, otherwise navigate to the active service
                        if (!wasActive) {
                            // A request first seen in a terminal state ends the loop at once
                            // without navigation; rejected counts here but not in the later stop
                            // check.
                            if (target.status.lowercase() in listOf("completed", "cancelled", "rejected")) {
                                return@launch
                            }
                            if (targetServiceId == null) {
                                // Emitted in its own coroutine, since emit on this flow can
                                // suspend until collectors take the route, and the loop must not
                                // wait for that.
                                viewModelScope.launch {
                                    _navigationEvent.emit("active_service/${target.id}")
                                }
                            }
                        }
                        
                        android.util.Log.d("COORDS_DEBUG", "VM: Incoming Poll Data -> ID: ${target.id}, Status: ${target.status}, Address: ${target.address}")
                        
                        // Log when the backend address differs from the local one
                        if (currentLocalData != null && target.address != currentLocalData.address) {
                            android.util.Log.d("COORDS_DEBUG", "VM: DATA REVERT DETECTED! Local current: ${currentLocalData.address} vs Backend: ${target.address}")
                        }

                        // Stop polling if service is finished
                        if (target.status.lowercase() in listOf("completed", "cancelled")) {
                            // Only completed and cancelled stop a loop that already showed the
                            // request; a rejected one keeps being polled.
                            android.util.Log.d("ONROAD_DEBUG", "ARCH: Terminal state detected [${target.status}]. Polling shutdown sequence initiated.")
                            break
                        }
                    } else {
                        // Don't clear active screen if backend returns empty but we have a non-cancelled/non-completed local request
                        // Do NOT clear if manual sync is in progress
                        if (_isManualSyncInProgress.value) {
                            android.util.Log.d("COORDS_DEBUG", "VM: Polling result is empty but MANUAL SYNC is in progress. HOLDING state.")
                        } else {
                            // Example: a local "accepted" request sticks through an empty poll, a
                            // local "completed" one is cleared and ends the loop, and with nothing
                            // local the state becomes Success(null) while polling goes on.
                            val hasActiveLocalData = currentLocalData != null && !listOf("completed", "cancelled").contains(currentLocalData.status.lowercase())
                            if (!hasActiveLocalData) {
                                android.util.Log.d("ONROAD_DEBUG", "ARCH: No active request found and no sticky session. Transitioning to DashBoard.")
                                android.util.Log.d("ACTIVE_DEBUG", "Clearing activeRequest (Transiting to Dashboard)")
                                _uiState.value = UiState.Success(null)
                                if (currentLocalData != null) break
                            } else {
                                android.util.Log.d("ACTIVE_DEBUG", "Polling returned EMPTY but current request #${currentLocalData?.id} is [${currentLocalData?.status}]. STICKING to last known state.")
                            }
                        }
                    }
                } else if (result is UiState.Error) {
                    android.util.Log.e("ONROAD_DEBUG", "ARCH: Polling Failure [Cycle $attempt] - Error: ${result.message}")
                    // Loading, Error and Success(null) all give way to the error; a shown request
                    // survives a failed poll.
                    if ((_uiState.value as? UiState.Success)?.data == null) {
                        _uiState.value = UiState.Error(result.message)
                    }
                }
                // The 12 seconds count from the end of one cycle, so the request time adds to the
                // period.
                kotlinx.coroutines.delay(12000)
                attempt++
            }
        }
    }

    /**
     * A null address is geocoded on the caller's thread before the state is set.
     */
    fun updateLocation(lat: Double, lng: Double, address: String?, isManual: Boolean = false) {
        val finalAddress = address ?: locationHelper.getAddressFromLocation(lat, lng)
        _locationState.value = LocationData(lat, lng, finalAddress, isManual)
    }

    /**
     * Starts a new request. Coordinates missing from both the arguments and locationState end the
     * call silently, with createRequestState left Idle.
     */
    fun createRequest(description: String, serviceTypeId: Int, lat: Double? = null, lng: Double? = null, address: String? = null) {
        resetOperationStates()
        val current = _locationState.value
        
        // Priority: 1. Explicit Overrides, 2. Current State
        val finalLat = lat ?: current?.lat
        // Each coordinate is chosen on its own: lat 4.6 passed with locationState at (4.7, -74.0)
        // gives (4.6, -74.0).
        val finalLng = lng ?: current?.lng
        // A fixed text is used when neither source has an address.
        val finalAddress = address ?: current?.address ?: "Ubicación seleccionada en mapa"
        
        android.util.Log.d("COORDS_DEBUG", "VM: createRequest - type=$serviceTypeId, lat=$finalLat, lng=$finalLng, address=$finalAddress")
        
        if (finalLat == null || finalLng == null) {
            android.util.Log.e("ONROAD_DEBUG", "createRequest: FAILED - lat/lng are null")
            return
        }
        
        // Service type 9: IT consulting
        if (serviceTypeId == 9) {
            android.util.Log.d("ONROAD_DEBUG", "ARCH: [IT_CONSULTING] Creating specialized service request...")
        }
        
        viewModelScope.launch {
            _createRequestState.value = UiState.Loading
            android.util.Log.d("ONROAD_DEBUG", "createRequest: Calling repository...")
            val result = repository.createServiceRequest(description, finalAddress, finalLat, finalLng, serviceTypeId)
            _createRequestState.value = result
            
            android.util.Log.d("ONROAD_DEBUG", "createRequest: Result = $result")
            
            val isSuccess = result is UiState.Success
            // One exact error message from the repository is handled like a success.
            val isEmptyResponse = result is UiState.Error && (result.message == "Respuesta vacía del servidor")
            
            if (isSuccess || isEmptyResponse) {
                // A Success keeps the backend request; the matching error builds a placeholder
                // with id -1 and status open from the inputs, which the next poll that finds a
                // request replaces.
                val data = (if (isSuccess) (result as UiState.Success).data else null)
                    ?: com.garteren.onroad.data.models.ServiceRequest(
                        id = -1,
                        status = "open",
                        description = description,
                        address = finalAddress,
                        lat = finalLat.toString(),
                        lng = finalLng.toString(),
                        providerId = null,
                        serviceCategoryId = serviceTypeId
                    )
                // Overwrites the error of that case so observers of createRequestState see
                // Success.
                _createRequestState.value = UiState.Success(data)
                android.util.Log.d("ONROAD_DEBUG", "createRequest: Proceeding with data -> $data (EmptyResponse=$isEmptyResponse)")
                _uiState.value = UiState.Success(data)
                // For the placeholder this sends the route with id -1.
                emitNavigationToActiveService(data.id)
                _hasAlreadyShownRating.value = false
                // The rating event of a finished request must not be replayed to the new one.
                _ratingEvent.resetReplayCache()
                // Restarts the loop if an earlier one ended, for instance on a completed request.
                startPolling()
            } else if (result is UiState.Error) {
                android.util.Log.e("ONROAD_DEBUG", "createRequest: ERROR = ${result.message}")
            }
        }
    }

    /**
     * Reruns the active check and the catalogue fetch; the profile is not fetched again, and the
     * poll start does nothing while a loop runs.
     */
    fun retry() {
        fetchInitialActiveServices()
        startPolling()
        fetchServices()
    }

    fun acceptQuote(requestId: Int, quoteId: Int) {
        viewModelScope.launch {
            // The lock is taken before the call so a poll landing during it cannot clear the
            // request.
            _isManualSyncInProgress.value = true
            android.util.Log.d("ONROAD_DEBUG", "ARCH: Accepting quote #$quoteId for request #$requestId")
            android.util.Log.d("ACTIVE_DEBUG", "Accepting Quote - Locking sync to prevent address overwrite")
            
            val result = repository.acceptQuote(requestId, quoteId)
            
            if (result is UiState.Success) {
                android.util.Log.d("ONROAD_DEBUG", "ARCH: Quote #$quoteId accepted. New status: ${result.data.status}")
                _uiState.value = UiState.Success(result.data)
                emitNavigationToActiveService(result.data.id)
            } else if (result is UiState.Error) {
                android.util.Log.e("ONROAD_DEBUG", "ARCH: Error accepting quote: ${result.message}")
            }
            
            // Keep the sync lock for 3 seconds before releasing it
            kotlinx.coroutines.delay(3000)
            _isManualSyncInProgress.value = false
            android.util.Log.d("ACTIVE_DEBUG", "Accepting Quote - Sync lock released")
        }
    }

    private val _withdrawQuoteState = MutableStateFlow<UiState<Unit>>(UiState.Idle)
    val withdrawQuoteState = _withdrawQuoteState.asStateFlow()

    fun cancelService() {
        // Without a collected active request this returns with no state change.
        val serviceId = activeRequest.value?.id ?: return
        
        viewModelScope.launch {
            _cancelServiceState.value = UiState.Loading
            val result = repository.cancelService(serviceId)
            _cancelServiceState.value = result
            
            if (result is UiState.Success) {
                android.util.Log.d("ONROAD_DEBUG", "Service #$serviceId cancelled successfully")
                // The cancelled request disappears at once; the restarted poll then keeps
                // Success(null) while the backend lists nothing active.
                _uiState.value = UiState.Success(null)
                startPolling()
            } else if (result is UiState.Error) {
                android.util.Log.e("ONROAD_DEBUG", "Error cancelling service: ${result.message}")
            }
        }
    }

    /**
     * Shows Loading while the provider profile loads, then logs and publishes the result.
     */
    fun fetchPublicProfile(id: Int) {
        viewModelScope.launch {
            _publicProfileState.value = UiState.Loading
            val result = profileRepository.getPublicProfile(id)
            if (result is UiState.Success) {
                android.util.Log.d("PUBLIC_PROFILE", "SUCCESS: id=${result.data.id}, name=${result.data.name}, status=${result.data.verificationStatus}")
            } else if (result is UiState.Error) {
                android.util.Log.e("PUBLIC_PROFILE", "ERROR: ${result.message}")
            }
            _publicProfileState.value = result
        }
    }
    /**
     * Does nothing when no fix is available; the address lookup runs on Dispatchers.IO and the
     * point is stored as not manual.
     */
    fun refreshLocation() {
        viewModelScope.launch {
            val freshLoc = locationHelper.getCurrentLocation()
            if (freshLoc != null) {
                val address = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                    locationHelper.getAddressFromLocation(freshLoc.latitude, freshLoc.longitude)
                }
                updateLocation(freshLoc.latitude, freshLoc.longitude, address, false)
            }
        }
    }

    fun submitRating(rating: Int, comment: String?) {
        // Rates the shown request; with none collected the call does nothing.
        val serviceId = activeRequest.value?.id ?: return
        viewModelScope.launch {
            _ratingState.value = UiState.Loading
            val result = repository.submitRating(serviceId, rating, comment)
            _ratingState.value = result
            if (result is UiState.Success) {
                // Writes the same Success again; the line above has already stored it.
                _ratingState.value = UiState.Success(result.data)
                // Moves the rated request into lastFinishedRequest before the back event is sent.
                clearActiveRequest()
                android.util.Log.d("NAV_DEBUG", "VM: Emitting navigateBackEvent due to successful rating submission")
                _navigateBackEvent.trySend(Unit)
            } else if (result is UiState.Error) {
                android.util.Log.e("ONROAD_DEBUG", "Error submitting rating: ${result.message}")
            }
        }
    }

    /**
     * Result of setupRecurringService; Idle until it runs.
     */
    private val _recurringSetupState = MutableStateFlow<UiState<ScheduledService?>>(UiState.Idle)
    val recurringSetupState = _recurringSetupState.asStateFlow()

    /**
     * The result stays in recurringSetupState; only a success sends a back event.
     */
    fun setupRecurringService(request: RecurringSetupRequest) {
        viewModelScope.launch {
            _recurringSetupState.value = UiState.Loading
            val result = repository.createRecurringService(request)
            _recurringSetupState.value = result
            if (result is UiState.Success) {
                _navigateBackEvent.trySend(Unit)
            }
        }
    }

    /**
     * Clears the rating result alone; the shown request is not touched.
     */
    fun clearRatingState() {
        _ratingState.value = UiState.Idle
    }

    // The request last cleared, kept for the recurring setup that follows its rating.
    private val _lastFinishedRequest = MutableStateFlow<ServiceRequest?>(null)
    val lastFinishedRequest = _lastFinishedRequest.asStateFlow()

    /**
     * Success(null) is always written, but the previous request is kept only when one was shown,
     * so a second clear leaves the earlier request in lastFinishedRequest.
     */
    fun clearActiveRequest() {
        (_uiState.value as? UiState.Success)?.data?.let { _lastFinishedRequest.value = it }
        _uiState.value = UiState.Success(null)
    }

    fun markRatingShown() {
        android.util.Log.d("RATING_DIALOG_DEBUG", "markRatingShown() called. Previous: ${_hasAlreadyShownRating.value}")
        _hasAlreadyShownRating.value = true
    }

    /**
     * Same exit as a successful rating, without sending a rating.
     */
    fun onRatingDismissed() {
        android.util.Log.d("NAV_DEBUG", "VM: Emitting navigateBackEvent from onRatingDismissed()")
        clearActiveRequest()
        _navigateBackEvent.trySend(Unit)
    }

    private val _addressSuggestions = MutableStateFlow<List<String>>(emptyList())
    val addressSuggestions = _addressSuggestions.asStateFlow()

    private val _isSearchingSuggestions = MutableStateFlow(false)
    val isSearchingSuggestions = _isSearchingSuggestions.asStateFlow()

    // Addresses matching the typed text, from the geocoder. The list is emptied first, so a repeated
    // result still emits.
    fun searchAddressSuggestions(query: String) {
        viewModelScope.launch {
            _isSearchingSuggestions.value = true
            _addressSuggestions.value = emptyList()
            // Suggestions whose first address line is null are dropped.
            _addressSuggestions.value = locationHelper.getAddressSuggestions(query).mapNotNull { it.getAddressLine(0) }
            _isSearchingSuggestions.value = false
        }
    }

    private var reverseGeocodeJob: Job? = null

    // Immediate reverse geocode of a confirmed point: publishes it and saves it on the request.
    fun reverseGeocode(lat: Double, lng: Double) {
        reverseGeocodeJob?.cancel()
        viewModelScope.launch {
            val address = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                locationHelper.getAddressFromLocation(lat, lng)
            }
            // Stored as a manual point; the save then targets whatever request is shown, without
            // the open-status, address and lock checks of the debounced path.
            updateLocation(lat, lng, address, true)
            saveServiceLocation(address, lat, lng)
        }
    }

    /**
     * Reverse geocode of the map centre once the camera has settled for a second; a newer call
     * cancels the pending one. An open request takes the address when it differs from its own and
     * no manual sync holds the lock.
     */
    fun debouncedReverseGeocode(lat: Double, lng: Double, isManual: Boolean) {
        // Example: calls at 0, 0.4 and 0.9 seconds cancel one another, so only the last geocodes,
        // at about 1.9 seconds.
        reverseGeocodeJob?.cancel()
        reverseGeocodeJob = viewModelScope.launch {
            kotlinx.coroutines.delay(1000L)
            val address = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                locationHelper.getAddressFromLocation(lat, lng)
            }
            updateLocation(lat, lng, address, isManual)
            // The placeholder id -1 and an unchanged address are skipped, so a camera settling on
            // the request's own point sends no save.
            val current = activeRequest.value
            if (current != null && current.status.lowercase() == "open" && current.id != -1 &&
                address != current.address && !_isManualSyncInProgress.value
            ) {
                saveServiceLocation(address, lat, lng)
            }
        }
    }

    // Geocodes an address into coordinates
    suspend fun geocodeAddress(address: String?): Pair<Double, Double>? {
        // Passes the address, null included, straight to LocationHelper.
        return locationHelper.getLocationFromAddress(address)
    }

    /**
     * Saves a new location for the active request. While the sync is in progress, an empty poll
     * does not clear the shown request.
     */
    fun saveServiceLocation(address: String, lat: Double, lng: Double) {
        // Nothing is sent without a collected request or for the placeholder id -1.
        val serviceId = activeRequest.value?.id ?: return
        if (serviceId == -1) {
            return
        }
        android.util.Log.d("ACTIVE_DEBUG", "Manual address update triggered - New address: $address, Lat: $lat, Lng: $lng")
        viewModelScope.launch {
            // The lock covers the whole save and the pause after it, whatever the result.
            _isManualSyncInProgress.value = true
            android.util.Log.d("COORDS_DEBUG", "VM: Saving service location: $address ($lat, $lng)")
            val result = repository.updateServiceLocation(serviceId, address, lat, lng)
            if (result is UiState.Success) {
                // The backend's copy, with its own address, replaces the shown request.
                _uiState.value = UiState.Success(result.data)
                android.util.Log.d("COORDS_DEBUG", "VM: Location saved successfully for service #$serviceId")
                android.util.Log.d("ACTIVE_DEBUG", "Manual address update SUCCESS from backend")
            } else if (result is UiState.Error) {
                android.util.Log.e("COORDS_DEBUG", "VM: Error saving location: ${result.message}")
                android.util.Log.d("ACTIVE_DEBUG", "Manual address update FAILED: ${result.message}")
            }
            
            // The lock outlives the request by 3 seconds so an empty poll cannot clear the request
            // meanwhile.
            kotlinx.coroutines.delay(3000)
            _isManualSyncInProgress.value = false
            android.util.Log.d("COORDS_DEBUG", "VM: Manual sync lock released")
        }
    }

    /**
     * Called at the start of createRequest; withdrawQuoteState and publicProfileState are not
     * reset here.
     */
    fun resetOperationStates() {
        _cancelServiceState.value = UiState.Idle
        _createRequestState.value = UiState.Idle
        _ratingState.value = UiState.Idle
        _recurringSetupState.value = UiState.Idle
    }

    /**
     * Emitted in its own coroutine so callers do not wait for a collector to take the route.
     */
    private fun emitNavigationToActiveService(serviceId: Int) {
        viewModelScope.launch {
            _navigationEvent.emit("active_service/$serviceId")
        }
    }
    fun setTargetServiceId(id: Int?) {
        // Repeating the current id does nothing; setting null only stops targeting, with no fetch
        // and no poll start.
        if (id != targetServiceId) {
            android.util.Log.d("ONROAD_DEBUG", "DashboardViewModel: Setting targetServiceId = $id")
            targetServiceId = id
            if (id != null) {
                // Loading hides another request until the fetch finds this id; a missing id
                // leaves Success(null). The request already shown is kept.
                if ((_uiState.value as? UiState.Success)?.data?.id != id) {
                    _uiState.value = UiState.Loading
                    fetchInitialActiveServices()
                }
                // Makes sure a loop runs, and it now follows the target id.
                startPolling()
            }
        }
    }

    /**
     * Sends the route again for a shown, unfinished request when no target is set, for example
     * after a route emitted with no collector was lost.
     */
    fun checkPendingNavigation() {
        val data = (_uiState.value as? UiState.Success)?.data
        if (data != null && targetServiceId == null && data.status.lowercase() !in listOf("completed", "cancelled", "rejected")) {
            viewModelScope.launch { _navigationEvent.emit("active_service/${data.id}") }
        }
    }

    /**
     * The poll restarts only after a successful withdrawal, so the loop picks up the request's new
     * state.
     */
    fun withdrawQuote(serviceId: Int, quoteId: Int) {
        viewModelScope.launch {
            _withdrawQuoteState.value = UiState.Loading
            val result = repository.withdrawQuote(serviceId, quoteId)
            _withdrawQuoteState.value = result
            if (result is UiState.Success) startPolling()
        }
    }

    /**
     * Last known map point. isManual is true from reverseGeocode, false from refreshLocation, and
     * the caller's choice in updateLocation and debouncedReverseGeocode.
     */
    data class LocationData(
        val lat: Double, 
        val lng: Double, 
        val address: String,
        val isManual: Boolean = false,
        val isSimulation: Boolean = false
    )
}
