/*
 * Wraps the service-request endpoints of the API for the layers above, turning each Retrofit
 * response into a UiState through safeApiCall from BaseRepository. Most methods take the data
 * field out of an envelope body and re-emit it as a new successful Response, so safeApiCall sees
 * the payload type directly, while failures go on with their status code. The two list queries
 * that can answer in two JSON shapes get raw JSON back and run it through one parsing helper
 * before re-wrapping. The class holds only the injected ApiService, so its calls share no state
 * and need no order.
 */
package com.garteren.onroad.data.repository

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.garteren.onroad.data.api.ApiService
import com.garteren.onroad.data.models.ApiResponse
import com.garteren.onroad.data.models.CreateServiceRequest
import com.garteren.onroad.data.models.LocationUpdateRequest
import com.garteren.onroad.data.models.Quote
import com.garteren.onroad.data.models.QuoteRequest
import com.garteren.onroad.data.models.RatingRequest
import com.garteren.onroad.data.models.RecurringSetupRequest
import com.garteren.onroad.data.models.ScheduledService
import com.garteren.onroad.data.models.ServiceRequest
import com.garteren.onroad.data.models.ServiceType
import com.garteren.onroad.data.models.ServiceUpdateRequest
import com.garteren.onroad.utils.UiState
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Held as one instance per injector scope, which is possible because it stores nothing but the api
 * reference.
 */
@Singleton
class ServiceRepository @Inject constructor(
    private val api: ApiService
) : BaseRepository() {

    suspend fun createServiceRequest(
        description: String,
        address: String,
        lat: Double,
        lng: Double,
        serviceTypeId: Int
    ): UiState<ServiceRequest> = safeApiCall {
        // The caller's serviceTypeId is sent under the serviceCategoryId field of the request
        // body.
        val body = CreateServiceRequest(
            description = description,
            address = address,
            lat = lat,
            lng = lng,
            serviceCategoryId = serviceTypeId
        )
        Log.d("COORDS_DEBUG", "Repository: Sending createRequest body = $body")
        val response = api.createService(body)
        // A successful status with an empty body passes on no data, which safeApiCall reports as
        // an empty server answer.
        if (response.isSuccessful) {
            val serviceData = response.body()?.data // Extraer 'data'
            Log.d("ONROAD_DEBUG", "createService Success: $serviceData")
            Response.success(serviceData)
        } else {
            // The error body stream is read once into a string, so a fresh ResponseBody is built
            // from it below; that lets the text be both logged and passed on with the original
            // status code.
            val errorMessage = response.errorBody()?.string() ?: ""
            Log.e("ONROAD_DEBUG", "createService ERROR [${response.code()}]: $errorMessage")
            Response.error(response.code(), ResponseBody.create(null, errorMessage))
        }
    }

    /**
     * The API response is passed through unchanged, so the result type follows whatever ApiService
     * declares for this call.
     */
    suspend fun getServicesList(): UiState<List<ServiceType>> {
        return safeApiCall { 
            api.getServicesList()
        }
    }

    // The backend returns either a bare array or an ApiResponse wrapping the list
    private fun parseServiceList(json: JsonElement): List<ServiceRequest> {
        // A new Gson is built on each call. The anonymous TypeToken subclasses below keep the full
        // generic list type, which erasure would otherwise lose. For example, [{...}] takes the
        // first branch and {"data":[{...}]} takes the second.
        val gson = Gson()
        return if (json.isJsonArray) {
            gson.fromJson<List<ServiceRequest>>(json, object : TypeToken<List<ServiceRequest>>() {}.type)!!
        } else {
            val response: ApiResponse<List<ServiceRequest>> = gson.fromJson(json, object : TypeToken<ApiResponse<List<ServiceRequest>>>() {}.type)
            response.data
        }
    }

    /**
     * The default sends five statuses as one comma-separated string, so the server filters on all
     * of them in a single call.
     */
    suspend fun getMyRequests(status: String = "open,accepted,en_route,arrived,in_progress"): UiState<List<ServiceRequest>> {
        // safeApiCall yields a state typed to raw JSON, so each branch is rebuilt for the list
        // type. Errors keep their message and code, and any other state becomes Loading.
        return when (val result = safeApiCall { api.getMyRequests(status) }) {
            is UiState.Success -> UiState.Success(parseServiceList(result.data))
            is UiState.Error -> UiState.Error(result.message, result.code)
            else -> UiState.Loading
        }
    }

    suspend fun getHistory(): UiState<List<ServiceRequest>> {
        // Uses a different endpoint from getMyRequests and asks only for completed and cancelled
        // services, then parses the result the same way.
        return when (val result = safeApiCall { api.getServices("completed,cancelled") }) {
            is UiState.Success -> UiState.Success(parseServiceList(result.data))
            is UiState.Error -> UiState.Error(result.message, result.code)
            else -> UiState.Loading
        }
    }

    suspend fun getServiceDetails(id: Int): UiState<ServiceRequest> = safeApiCall {
        val response = api.getServiceDetails(id)
        if (response.isSuccessful && response.body() != null) {
            Response.success(response.body()!!.data)
        } else {
            // On failure, or on success with no body, the original response is re-typed. Generics
            // are erased at runtime, so the cast does no checking, and only the status and error
            // body matter from here on.
            response as Response<ServiceRequest>
        }
    }

    suspend fun acceptQuote(serviceId: Int, quoteId: Int): UiState<ServiceRequest> = safeApiCall {
        val response = api.acceptQuote(serviceId, quoteId)
        if (response.isSuccessful && response.body() != null) {
            Response.success(response.body()!!.data)
        } else {
            response as Response<ServiceRequest>
        }
    }
    
    /**
     * Sends just the new address and coordinates, and the server answers with the updated request
     * inside its envelope.
     */
    suspend fun updateServiceLocation(id: Int, address: String, lat: Double, lng: Double): UiState<ServiceRequest> = safeApiCall {
        val body = ServiceUpdateRequest(address = address, lat = lat, lng = lng)
        val response = api.updateService(id, body)
        if (response.isSuccessful && response.body() != null) {
            Response.success(response.body()!!.data)
        } else {
            response as Response<ServiceRequest>
        }
    }

    suspend fun cancelService(id: Int): UiState<ServiceRequest> = safeApiCall {
        // A fixed-status form of updateServiceStatus that sets only the status field of the update
        // body.
        val body = ServiceUpdateRequest(status = "cancelled")
        val response = api.updateService(id, body)
        if (response.isSuccessful && response.body() != null) {
            Response.success(response.body()!!.data)
        } else {
            response as Response<ServiceRequest>
        }
    }

    /**
     * The comment text is sent in the review field.
     */
    suspend fun submitRating(serviceId: Int, rating: Int, comment: String?): UiState<ServiceRequest> = safeApiCall {
        val body = RatingRequest(rating = rating, review = comment)
        val response = api.submitRating(serviceId, body)
        // Follows the same success and error handling as createServiceRequest, but without
        // logging.
        if (response.isSuccessful) {
            val requestData = response.body()?.data // Extraer 'data'
            Response.success(requestData)
        } else {
            val errorMessage = response.errorBody()?.string() ?: ""
            Response.error(response.code(), ResponseBody.create(null, errorMessage))
        }
    }

    suspend fun submitQuote(serviceId: Int, price: Double, paymentMethods: List<String>): UiState<Quote> = safeApiCall {
        val body = QuoteRequest(price = price, paymentMethods = paymentMethods)
        api.storeQuote(serviceId, body)
    }

    /**
     * The return type is inferred from ApiService.destroyQuote, because the response goes straight
     * to safeApiCall.
     */
    suspend fun withdrawQuote(serviceId: Int, quoteId: Int) = safeApiCall {
        api.destroyQuote(serviceId, quoteId)
    }

    suspend fun getActiveServices(): UiState<List<ServiceRequest>> = safeApiCall {
        val response = api.getClientServices()
        // Unlike the other single-call methods, this endpoint's body is the list itself with no
        // data envelope, so it is passed on whole.
        if (response.isSuccessful && response.body() != null) Response.success(response.body()!!)
        else response as Response<List<ServiceRequest>>
    }

    suspend fun updateLocation(lat: Double, lng: Double) = safeApiCall {
        api.updateLocation(LocationUpdateRequest(lat, lng))
    }

    /**
     * Status, rating and review travel in one update body. Any that are left null keep the
     * constructor's values for the other fields.
     */
    suspend fun updateServiceStatus(id: Int, status: String, rating: Int? = null, review: String? = null): UiState<ServiceRequest> = safeApiCall {
        val body = ServiceUpdateRequest(status = status, rating = rating, review = review)
        val response = api.updateService(id, body)
        if (response.isSuccessful && response.body() != null) {
            Response.success(response.body()!!.data)
        } else {
            response as Response<ServiceRequest>
        }
    }

    suspend fun createRecurringService(request: RecurringSetupRequest): UiState<ScheduledService> = safeApiCall {
        val response = api.createRecurringService(request)
        // The recurring-service methods below all unwrap data in the same way. The status string
        // in toggleRecurringService is sent exactly as the caller gives it.
        if (response.isSuccessful && response.body() != null) Response.success(response.body()!!.data)
        else response as Response<ScheduledService>
    }

    suspend fun getRecurringServices(): UiState<List<ScheduledService>> = safeApiCall {
        val response = api.getRecurringServices()
        if (response.isSuccessful && response.body() != null) Response.success(response.body()!!.data)
        else response as Response<List<ScheduledService>>
    }

    suspend fun confirmRecurringService(id: Int): UiState<ServiceRequest> = safeApiCall {
        val response = api.confirmRecurringService(id)
        if (response.isSuccessful && response.body() != null) Response.success(response.body()!!.data)
        else response as Response<ServiceRequest>
    }

    suspend fun toggleRecurringService(id: Int, status: String): UiState<ScheduledService> = safeApiCall {
        val response = api.toggleRecurringService(id, status)
        if (response.isSuccessful && response.body() != null) Response.success(response.body()!!.data)
        else response as Response<ScheduledService>
    }
}
