/*
 * Drives a service provider's dashboard by exposing each piece of screen data as a read-only
 * StateFlow backed by a private MutableStateFlow. Construction starts the profile and wallet loads
 * and two repeating coroutines. The first loop refreshes the job lists every 15 seconds once the
 * session reports a logged-in user. The second loop reads the job lists that the first one
 * publishes and, every 30 seconds, sends the device location to the backend while a job is en
 * route, arrived or in progress. The quote, withdrawal and status actions each publish Loading and
 * then the repository result, and on success they refresh the jobs.
 */
package com.garteren.onroad.ui.provider

import android.location.Location
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garteren.onroad.data.manager.SessionManager
import com.garteren.onroad.data.models.Quote
import com.garteren.onroad.data.models.ServiceRequest
import com.garteren.onroad.data.models.User
import com.garteren.onroad.data.models.WalletResponse
import com.garteren.onroad.data.repository.ProfileRepository
import com.garteren.onroad.data.repository.ServiceRepository
import com.garteren.onroad.data.repository.WalletRepository
import com.garteren.onroad.utils.LocationHelper
import com.garteren.onroad.utils.UiState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

@HiltViewModel
class ProviderDashboardViewModel @Inject constructor(
    private val serviceRepository: ServiceRepository,
    private val profileRepository: ProfileRepository,
    private val walletRepository: WalletRepository,
    private val locationHelper: LocationHelper,
    private val sessionManager: SessionManager
) : ViewModel() {

    private val _userState = MutableStateFlow<UiState<User>>(UiState.Loading)
    val userState: StateFlow<UiState<User>> = _userState.asStateFlow()

    private val _walletState = MutableStateFlow<UiState<WalletResponse>>(UiState.Loading)
    val walletState: StateFlow<UiState<WalletResponse>> = _walletState.asStateFlow()

    private val _availableJobs = MutableStateFlow<UiState<List<ServiceRequest>>>(UiState.Loading)
    val availableJobs: StateFlow<UiState<List<ServiceRequest>>> = _availableJobs.asStateFlow()

    private val _activeJobs = MutableStateFlow<UiState<List<ServiceRequest>>>(UiState.Loading)
    val activeJobs: StateFlow<UiState<List<ServiceRequest>>> = _activeJobs.asStateFlow()

    /**
     * Typed as Any so it can hold whatever result the repository's submitQuote returns. It is Idle
     * before the first submission and again after resetOperationStates.
     */
    private val _quoteState = MutableStateFlow<UiState<Any>>(UiState.Idle)
    val quoteState: StateFlow<UiState<Any>> = _quoteState.asStateFlow()

    private val _statusUpdateState = MutableStateFlow<UiState<ServiceRequest>>(UiState.Idle)
    val statusUpdateState: StateFlow<UiState<ServiceRequest>> = _statusUpdateState.asStateFlow()

    private val _withdrawQuoteState = MutableStateFlow<UiState<Unit>>(UiState.Idle)
    val withdrawQuoteState: StateFlow<UiState<Unit>> = _withdrawQuoteState.asStateFlow()

    /**
     * Stays Idle until fetchJobDetail runs, which also happens after every successful status
     * update.
     */
    private val _jobDetail = MutableStateFlow<UiState<ServiceRequest>>(UiState.Idle)
    val jobDetail: StateFlow<UiState<ServiceRequest>> = _jobDetail.asStateFlow()

    /**
     * Written by both loops: by refreshJobs only when the fetch succeeds, and by the location loop
     * on each pass that has an ongoing job. Either can set it back to null when no location fix is
     * available.
     */
    private val _currentLocation = MutableStateFlow<android.location.Location?>(null)
    val currentLocation: StateFlow<android.location.Location?> = _currentLocation.asStateFlow()

    /**
     * Both job handles are kept so that restarting a loop cancels the previous one instead of
     * running two at once.
     */
    private var pollingJob: Job? = null
    private var locationSyncJob: Job? = null

    /**
     * The location loop reads activeJobs, which starts as Loading. So no location is sent until
     * polling has published a Success list that contains an ongoing job.
     */
    init {
        Log.d("PROVIDER_DEBUG", "ProviderDashboardViewModel: init started")
        fetchProfile()
        fetchWallet()
        startPolling()
        startLocationSync()
    }

    private fun fetchProfile() {
        viewModelScope.launch {
            _userState.value = profileRepository.getProfile()
        }
    }

    /**
     * Public so the screen can reload the wallet, and also called after a quote is accepted. It
     * returns at once, and the state is replaced by whatever result comes back, including an
     * Error.
     */
    fun fetchWallet() {
        viewModelScope.launch {
            Log.d("PROVIDER_DASHBOARD", "Fetching wallet info...")
            val result = walletRepository.getWalletInfo()
            Log.d("PROVIDER_DASHBOARD", "Wallet info result: $result")
            _walletState.value = result
        }
    }

    /**
     * Calling this again cancels the running loop and repeats the login wait.
     */
    fun startPolling() {
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            // Esperar (máx. 5 s) a que haya sesión iniciada antes de iniciar polling
            val isAuthenticated = withTimeoutOrNull(5000) {
                sessionManager.isLoggedIn.first { it == true }
            }
            if (isAuthenticated != true) {
                Log.d("PROVIDER_DEBUG", "Polling abortado — usuario no autenticado o timeout.")
                return@launch
            }
            // The first refresh runs immediately. Because refreshJobs suspends, the real period is
            // 15 s plus the time the fetch takes.
            while (isActive) {
                refreshJobs()
                delay(15000) // Poll every 15 seconds
            }
        }
    }

    private fun startLocationSync() {
        locationSyncJob?.cancel()
        locationSyncJob = viewModelScope.launch {
            while (isActive) {
                // A Loading or Error state counts as having no ongoing job. An "accepted" job is
                // listed as active but does not trigger location sync here.
                val currentActive = (activeJobs.value as? UiState.Success)?.data
                val hasActiveJob = currentActive?.any { job ->
                    listOf("en_route", "arrived", "in_progress").contains(job.status.lowercase())
                } ?: false

                if (hasActiveJob) {
                    val location = locationHelper.getCurrentLocation()
                    _currentLocation.value = location
                    Log.d("PROVIDER_DEBUG", "Location sync: current location is $location")
                    if (location != null) {
                        Log.d("PROVIDER_DEBUG", "Syncing location to backend: ${location.latitude}, ${location.longitude}")
                        serviceRepository.updateLocation(location.latitude, location.longitude)
                    }
                }
                // The wait runs even when no job is active, so a job that becomes active can go up
                // to 30 s before its first location update.
                delay(30000) // Update location every 30 seconds for active jobs
            }
        }
    }

    /**
     * Called by the polling loop and, after successful actions, inside those actions' coroutines.
     * It takes a fresh location fix on every call.
     */
    suspend fun refreshJobs() {
        val location = locationHelper.getCurrentLocation()
        val lat = location?.latitude
        val lon = location?.longitude

        Log.d("PROVIDER_DEBUG", "Polling jobs... Location: $lat, $lon")

        // Any other state, such as Loading or Idle, leaves every flow untouched.
        when (val result = serviceRepository.getActiveServices()) {
            is UiState.Success -> {
                _currentLocation.value = location
                // Distance is set only when the device fix and both job coordinates exist and
                // parse as doubles. For example, a job with lat "abc" passes through unchanged
                // with no distance.
                val allJobs = result.data.map { job ->
                    if (lat != null && lon != null && job.lat != null && job.lng != null) {
                        val jobLat = job.lat.toDoubleOrNull()
                        val jobLon = job.lng.toDoubleOrNull()
                        if (jobLat != null && jobLon != null) {
                            val dist = locationHelper.calculateDistance(lat, lon, jobLat, jobLon)
                            // Null quotes become an empty list only on this path. Jobs without
                            // coordinates keep their original quotes value.
                            job.copy(quotes = job.quotes ?: emptyList<Quote>(), distance = dist)
                        } else job
                    } else job
                }
                
                // Filter and Sort: Only "open" jobs, sorted by distance (closer first)
                val availableList = allJobs
                    .filter { it.status.lowercase() == "open" }
                    .sortedBy { it.distance ?: Double.MAX_VALUE }

                // Jobs with no distance sort after all measured ones because of the
                // Double.MAX_VALUE fallback.
                _availableJobs.value = UiState.Success(availableList)

                _activeJobs.value = UiState.Success(allJobs.filter { job ->
                    val s = job.status.lowercase()
                    s == "accepted" || s == "en_route" || s == "arrived" || s == "in_progress"
                })
                Log.d("PROVIDER_DEBUG", "Jobs refreshed: ${availableList.size} available, ${_activeJobs.value.let { if (it is UiState.Success) it.data.size else 0 }} active")
            }
            is UiState.Error -> {
                Log.e("PROVIDER_DEBUG", "Error polling jobs: ${result.message}")
                // On error, a list that was already loaded is kept, so a failed poll does not
                // blank the screen. Only Loading or Error states are replaced.
                if (_availableJobs.value !is UiState.Success) {
                    _availableJobs.value = UiState.Error(result.message)
                }
                if (_activeJobs.value !is UiState.Success) {
                    _activeJobs.value = UiState.Error(result.message)
                }
            }
            else -> {}
        }
    }

    /**
     * On success, the job refresh finishes inside this coroutine before fetchWallet launches its
     * own coroutine. A failure leaves the lists unrefreshed and only updates quoteState.
     */
    fun submitQuote(serviceId: Int, price: Double, paymentMethods: List<String>) {
        viewModelScope.launch {
            Log.d("PROVIDER_DEBUG", "Submitting quote for service $serviceId: Price=$price, Methods=$paymentMethods")
            _quoteState.value = UiState.Loading
            val result = serviceRepository.submitQuote(serviceId, price, paymentMethods)
            Log.d("PROVIDER_DEBUG", "Quote submission result: $result")
            _quoteState.value = result
            
            if (result is UiState.Success) {
                Log.d("PROVIDER_DEBUG", "Quote submitted successfully. Refreshing jobs and wallet.")
                refreshJobs() // Actualizar inmediatamente al enviar cotización
                fetchWallet()
            } else if (result is UiState.Error) {
                Log.e("PROVIDER_DEBUG", "Quote submission failed: ${result.message}")
            }
        }
    }

    /**
     * Only a successful withdrawal triggers a refresh. An Error stays in withdrawQuoteState until
     * resetOperationStates is called.
     */
    fun withdrawQuote(serviceId: Int, quoteId: Int) {
        viewModelScope.launch {
            Log.d("PROVIDER_DEBUG", "Withdrawing quote $quoteId for service $serviceId")
            _withdrawQuoteState.value = UiState.Loading
            val result = serviceRepository.withdrawQuote(serviceId, quoteId)
            Log.d("PROVIDER_DEBUG", "Withdraw quote result: $result")
            _withdrawQuoteState.value = result
            if (result is UiState.Success) {
                refreshJobs()
            }
        }
    }

    /**
     * rating and comment are passed through unchanged and default to null. On success, the lists
     * are refreshed first and then the detail is re-fetched, so both reflect the new status.
     */
    fun updateJobStatus(serviceId: Int, newStatus: String, rating: Int? = null, comment: String? = null) {
        Log.d("PROVIDER_DEBUG", "updateJobStatus called: id=$serviceId, next=$newStatus")
        viewModelScope.launch {
            _statusUpdateState.value = UiState.Loading
            val result = serviceRepository.updateServiceStatus(serviceId, newStatus, rating, comment)
            Log.d("PROVIDER_DEBUG", "updateJobStatus result: $result")
            _statusUpdateState.value = result
            if (result is UiState.Success) {
                Log.d("PROVIDER_DEBUG", "Status updated successfully. Refreshing jobs.")
                refreshJobs()
                fetchJobDetail(serviceId)
            }
        }
    }

    /**
     * Loading is published before each request, so a re-fetch after a status change briefly
     * replaces any detail already shown.
     */
    fun fetchJobDetail(serviceId: Int) {
        viewModelScope.launch {
            Log.d("PROVIDER_DEBUG", "Fetching job detail for ID: $serviceId")
            _jobDetail.value = UiState.Loading
            val result = serviceRepository.getServiceDetails(serviceId)
            Log.d("PROVIDER_DEBUG", "Fetch job detail result: $result")
            _jobDetail.value = result
        }
    }

    /**
     * Clears only the three action results. The job lists, detail, wallet and profile keep their
     * values.
     */
    fun resetOperationStates() {
        _quoteState.value = UiState.Idle
        _statusUpdateState.value = UiState.Idle
        _withdrawQuoteState.value = UiState.Idle
    }

    /**
     * Only the polling loop is cancelled explicitly. The location loop and the other launched work
     * end when viewModelScope is cancelled on clear.
     */
    override fun onCleared() {
        super.onCleared()
        pollingJob?.cancel()
    }
}
