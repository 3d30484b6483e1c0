/*
 * Exposes the wallet calls of ApiService as suspend functions. Each call is wrapped in
 * safeApiCall, so callers receive a UiState instead of a raw response. The class keeps no state of
 * its own, so its calls can run in any order and at the same time.
 */
package com.garteren.onroad.data.repository

import com.garteren.onroad.data.api.ApiService
import com.garteren.onroad.data.models.BankAccount
import com.garteren.onroad.data.models.ProviderInfo
import com.garteren.onroad.data.models.TokenConversion
import com.garteren.onroad.data.models.WalletResponse
import com.garteren.onroad.utils.UiState
import javax.inject.Inject
import okhttp3.MultipartBody

class WalletRepository @Inject constructor(
    private val apiService: ApiService
) : BaseRepository() {

    suspend fun getWalletInfo(): UiState<WalletResponse> = safeApiCall { apiService.getWallet() }

    suspend fun getConversionRates(): UiState<List<TokenConversion>> =
        safeApiCall { apiService.getConversionRates() }

    suspend fun getBankAccounts(): UiState<List<BankAccount>> = safeApiCall { apiService.getBankAccounts() }

    /**
     * The requested token count travels as a text form part named tokens_requested, next to the
     * receipt file part. A null accountId is handed to the service unchanged.
     */
    suspend fun rechargeWallet(tokens: Int, accountId: Int?, receipt: MultipartBody.Part): UiState<Any> =
        safeApiCall {
            apiService.rechargeWallet(
                MultipartBody.Part.createFormData("tokens_requested", tokens.toString()),
                accountId,
                receipt
            )
        }

    suspend fun transferTokens(toUserId: Int, amount: Int): UiState<Any> =
        safeApiCall { apiService.transferWallet(toUserId, amount) }

    suspend fun getRecipientInfo(id: Int): UiState<ProviderInfo> = safeApiCall { apiService.getRecipientInfo(id) }
}
