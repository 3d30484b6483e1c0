/*
 * Holds the state behind a provider wallet screen: the wallet, token conversion rates, bank
 * accounts, a transfer recipient lookup and the current user, each exposed as a read-only
 * StateFlow. Construction starts four loads, each in its own viewModelScope coroutine. Recharge
 * and transfer both report through one shared operation flow, and on success they reload the
 * wallet so the balance refreshes. The UI resets the operation and recipient flows to Idle once it
 * has used their results.
 */
package com.garteren.onroad.ui.provider

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garteren.onroad.data.models.BankAccount
import com.garteren.onroad.data.models.ProviderInfo
import com.garteren.onroad.data.models.TokenConversion
import com.garteren.onroad.data.models.WalletResponse
import com.garteren.onroad.data.repository.AuthRepository
import com.garteren.onroad.data.repository.WalletRepository
import com.garteren.onroad.utils.DataStoreManager
import com.garteren.onroad.utils.UiState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.MultipartBody

@HiltViewModel
class WalletViewModel @Inject constructor(
    private val repository: WalletRepository,
    private val authRepository: AuthRepository,
    private val dataStoreManager: DataStoreManager
) : ViewModel() {

    private val _uiState = MutableStateFlow<UiState<WalletResponse>>(UiState.Loading)
    val uiState: StateFlow<UiState<WalletResponse>> = _uiState.asStateFlow()

    /**
     * Typed as Any so that both recharge and transfer results fit. If both run at once, whichever
     * finishes last overwrites the other's result.
     */
    private val _operationState = MutableStateFlow<UiState<Any>>(UiState.Idle)
    val operationState: StateFlow<UiState<Any>> = _operationState.asStateFlow()

    private val _conversionRates = MutableStateFlow<UiState<List<TokenConversion>>>(UiState.Loading)
    val conversionRates: StateFlow<UiState<List<TokenConversion>>> = _conversionRates.asStateFlow()

    private val _bankAccounts = MutableStateFlow<UiState<List<BankAccount>>>(UiState.Loading)
    val bankAccounts: StateFlow<UiState<List<BankAccount>>> = _bankAccounts.asStateFlow()

    /**
     * Starts as Idle rather than Loading because nothing is fetched until fetchRecipient is
     * called.
     */
    private val _recipientInfo = MutableStateFlow<UiState<ProviderInfo>>(UiState.Idle)
    val recipientInfo: StateFlow<UiState<ProviderInfo>> = _recipientInfo.asStateFlow()

    private val _currentUserId = MutableStateFlow<Int?>(null)
    val currentUserId: StateFlow<Int?> = _currentUserId.asStateFlow()

    private val _currentUserName = MutableStateFlow<String?>(null)
    val currentUserName: StateFlow<String?> = _currentUserName.asStateFlow()

    /**
     * These are four separate coroutines, so they run without any set order between them. Each one
     * writes only its own flow.
     */
    init {
        loadWallet()
        fetchBankAccounts()
        loadConversionRates()
        loadCurrentUser()
    }

    private fun loadCurrentUser() {
        viewModelScope.launch {
            // 1. Intentar cargar de caché primero (rápido)
            dataStoreManager.getUserIdValue()?.let {
                _currentUserId.value = it
            }
            
            // 2. Actualizar de red
            when (val response = authRepository.getUserProfile()) {
                is UiState.Success -> {
                    response.data.let { 
                        // The id is written back to the cache so the next launch can show it from
                        // the cache first.
                        dataStoreManager.saveUserId(it.id)
                        _currentUserId.value = it.id
                        _currentUserName.value = it.name
                    }
                }
                else -> {}
            }
        }
    }

    fun loadWallet() {
        android.util.Log.d("ONROAD_WALLET", "loadWallet start")
        viewModelScope.launch {
            // Resetting to Loading matters when the wallet is reloaded after a recharge or
            // transfer, because uiState may still hold an earlier Success or error.
            _uiState.value = UiState.Loading
            val res = repository.getWalletInfo()
            android.util.Log.d("ONROAD_WALLET", "loadWallet result: $res")
            _uiState.value = res
        }
    }

    fun loadConversionRates() {
        viewModelScope.launch {
            _conversionRates.value = UiState.Loading
            _conversionRates.value = repository.getConversionRates()
        }
    }

    /**
     * Only init calls this method. No Loading step is needed here because the flow already starts
     * as Loading.
     */
    private fun fetchBankAccounts() {
        viewModelScope.launch {
            _bankAccounts.value = repository.getBankAccounts()
        }
    }

    fun rechargeTokens(tokens: Int, accountId: Int?, receipt: MultipartBody.Part) {
        viewModelScope.launch {
            _operationState.value = UiState.Loading
            val res = repository.rechargeWallet(tokens, accountId, receipt)
            _operationState.value = res
            // The wallet is reloaded only on Success. On failure, uiState keeps its previous value
            // and operationState carries the error.
            if (res is UiState.Success) {
                loadWallet()
            }
        }
    }

    fun transferTokens(toUserId: Int, amount: Int) {
        viewModelScope.launch {
            _operationState.value = UiState.Loading
            val res = repository.transferTokens(toUserId, amount)
            _operationState.value = res
            if (res is UiState.Success) {
                loadWallet()
            }
        }
    }

    fun fetchRecipient(id: Int) {
        android.util.Log.d("WalletViewModel", "Fetching recipient for ID: $id")
        viewModelScope.launch {
            // Setting Loading first means a lookup for a new id never shows the previous recipient
            // while the request is running.
            _recipientInfo.value = UiState.Loading
            val res = repository.getRecipientInfo(id)
            android.util.Log.d("WalletViewModel", "Recipient result for $id: $res")
            _recipientInfo.value = res
        }
    }

    fun resetRecipientInfo() {
        _recipientInfo.value = UiState.Idle
    }

    /**
     * Call this after showing a recharge or transfer result so the same Success or error is not
     * handled again.
     */
    fun resetOperationState() {
        _operationState.value = UiState.Idle
    }
}
