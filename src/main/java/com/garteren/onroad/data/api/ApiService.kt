/*
 * Declares the app's REST calls as a Retrofit interface, and Retrofit generates its implementation
 * at runtime. Each method is a suspend function that returns Response, so a non-2xx reply arrives
 * as a value the caller must check with isSuccessful, while a network failure still throws. Paths
 * are relative and resolve against the base URL of the Retrofit instance that creates this
 * interface. A few replies are typed Any or JsonElement, so callers must read those bodies
 * themselves.
 */
package com.garteren.onroad.data.api

import com.google.gson.JsonElement
import com.garteren.onroad.data.models.ApiResponse
import com.garteren.onroad.data.models.AuthResponse
import com.garteren.onroad.data.models.BankAccount
import com.garteren.onroad.data.models.Country
import com.garteren.onroad.data.models.CreateServiceRequest
import com.garteren.onroad.data.models.FcmTokenRequest
import com.garteren.onroad.data.models.LocationUpdateRequest
import com.garteren.onroad.data.models.LoginRequest
import com.garteren.onroad.data.models.ProfileUpdateRequest
import com.garteren.onroad.data.models.ProviderInfo
import com.garteren.onroad.data.models.ProviderServiceUpdateRequest
import com.garteren.onroad.data.models.ProviderServicesResponse
import com.garteren.onroad.data.models.Quote
import com.garteren.onroad.data.models.QuoteRequest
import com.garteren.onroad.data.models.RatingRequest
import com.garteren.onroad.data.models.RegisterRequest
import com.garteren.onroad.data.models.ServiceRequest
import com.garteren.onroad.data.models.ServiceType
import com.garteren.onroad.data.models.ServiceUpdateRequest
import com.garteren.onroad.data.models.TokenConversion
import com.garteren.onroad.data.models.User
import com.garteren.onroad.data.models.WalletResponse
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    // ── Authentication ─────────────────────────────────────────────────────
    @POST("login")
    suspend fun login(@Body body: LoginRequest): Response<AuthResponse>

    /**
     * Same body-to-AuthResponse shape as login, so callers can read the outcome of either call
     * with the same code.
     */
    @POST("register")
    suspend fun register(@Body body: RegisterRequest): Response<AuthResponse>

    /**
     * Unit as the type means Retrofit discards the reply body, so only the status code tells the
     * caller whether logout worked.
     */
    @POST("logout")
    suspend fun logout(): Response<Unit>

    // ── User ───────────────────────────────────────────────────────────────
    @GET("user")
    suspend fun getUser(): Response<User>

    /**
     * Retrofit fills {id} in the path from id, so user/{id} with id 12 becomes user/12, and the
     * converter serializes the request body.
     */
    @PUT("user/{id}")
    suspend fun updateProfile(
        @Path("id") id: Int,
        @Body body: ProfileUpdateRequest
    ): Response<User>

    /**
     * Retrofit does not allow a name in the annotation for a MultipartBody.Part parameter, so the
     * photo part must already carry its own form-data name and filename.
     */
    @Multipart
    @POST("user/{id}/photo")
    suspend fun uploadPhoto(
        @Path("id") id: Int,
        @Part photo: MultipartBody.Part
    ): Response<User>

    // ── Services ───────────────────────────────────────────────────────────
    @GET("services-list")
    suspend fun getServicesList(): Response<List<ServiceType>>

    /**
     * The created request comes back inside ApiResponse, so the caller unwraps it rather than
     * reading a bare ServiceRequest.
     */
    @POST("services")
    suspend fun createService(@Body body: CreateServiceRequest): Response<ApiResponse<ServiceRequest>>

    /**
     * Retrofit leaves null arguments out of the query string and keeps the rest in parameter
     * order, so getServices(paginate = 10, lat = 1.5, lng = 2.0) requests
     * services?paginate=10&lat=1.5&lng=2.0. The reply is a raw JSON tree.
     */
    @GET("services")
    suspend fun getServices(
        @Query("status") status: String? = null,
        @Query("paginate") paginate: Int? = null,
        @Query("lat") lat: Double? = null,
        @Query("lng") lng: Double? = null
    ): Response<JsonElement>

    /**
     * Reads one service request by id, wrapped in ApiResponse like the create and update calls.
     */
    @GET("services/{id}")
    suspend fun getServiceDetails(@Path("id") id: Int): Response<ApiResponse<ServiceRequest>>

    /**
     * PUT on the same path as getServiceDetails, and the reply holds the service request as the
     * server returns it after the change.
     */
    @PUT("services/{id}")
    suspend fun updateService(
        @Path("id") id: Int,
        @Body body: ServiceUpdateRequest
    ): Response<ApiResponse<ServiceRequest>>

    // ── Location & Providers ───────────────────────────────────────────────
    @POST("provider/location")
    suspend fun updateLocation(@Body body: LocationUpdateRequest): Response<Any>

    // ── Notifications ──────────────────────────────────────────────────────
    @GET("notifications")
    suspend fun getNotifications(): Response<List<Any>>

    /**
     * The path becomes notifications/{id}/read. The reply body is dropped as Unit.
     */
    @PUT("notifications/{id}/read")
    suspend fun markNotificationAsRead(@Path("id") id: Int): Response<Unit>

    // ── Service Requests ───────────────────────────────────────────────────
    @GET("services")
    suspend fun getClientServices(): Response<List<ServiceRequest>>

    /**
     * Unlike acceptQuote, this returns the Quote bare and not wrapped in ApiResponse.
     */
    @POST("services/{id}/quote")
    suspend fun storeQuote(@Path("id") id: Int, @Body body: QuoteRequest): Response<Quote>

    /**
     * id fills the service part of the path and qId the quote part, so swapping the two arguments
     * addresses a different quote.
     */
    @PUT("services/{id}/quote/{qId}/accept")
    suspend fun acceptQuote(
        @Path("id") serviceId: Int,
        @Path("qId") quoteId: Int
    ): Response<ApiResponse<ServiceRequest>>

    /**
     * Same path as acceptQuote without the /accept suffix, but sent as DELETE.
     */
    @DELETE("services/{id}/quote/{qId}")
    suspend fun destroyQuote(
        @Path("id") serviceId: Int,
        @Path("qId") quoteId: Int
    ): Response<Unit>

    /**
     * The rating is posted against the service id, and the reply is the service request wrapped in
     * ApiResponse.
     */
    @POST("services/{id}/rate")
    suspend fun submitRating(
        @Path("id") serviceId: Int,
        @Body body: RatingRequest
    ): Response<ApiResponse<ServiceRequest>>

    // ── Profiles & Public Views ────────────────────────────────────────────
    @GET("public/providers/{id}")
    suspend fun getPublicProfile(@Path("id") id: Int): Response<ProviderInfo>

    // ── Lookups ────────────────────────────────────────────────────────────
    @GET("countries")
    suspend fun getActiveCountries(): Response<List<Country>>


    // ── Tokens, Wallet & Bank ──────────────────────────────────────────────
    @GET("wallet")
    suspend fun getWallet(): Response<WalletResponse>

    @GET("wallet/conversion-rates")
    suspend fun getConversionRates(): Response<List<TokenConversion>>

    @GET("wallet/accounts")
    suspend fun getBankAccounts(): Response<List<BankAccount>>

    /**
     * The form encoding sends both fields as a form body rather than JSON, so toUserId 7 and
     * amount 50 become to_user_id=7&amount=50.
     */
    @POST("wallet/transfer")
    @FormUrlEncoded
    suspend fun transferWallet(
        @Field("to_user_id") toUserId: Int,
        @Field("amount") amount: Int
    ): Response<Any>

    /**
     * The two MultipartBody.Part parameters carry their own names. id_company_account is named in
     * the annotation and its value goes through the converter. Retrofit skips a null part, so a
     * null idCompanyAccount leaves that part out.
     */
    @Multipart
    @POST("wallet/recharge")
    suspend fun rechargeWallet(
        @Part tokensRequested: MultipartBody.Part,
        @Part("id_company_account") idCompanyAccount: Int?,
        @Part receipt: MultipartBody.Part
    ): Response<Any>

    // ── FCM Token Management ───────────────────────────────────────────────
    @POST("user/fcm-token")
    suspend fun updateFcmToken(@Body body: FcmTokenRequest): Response<Unit>

    /**
     * Reads from the same provider/services path that updateProviderService posts to.
     */
    @GET("provider/services")
    suspend fun getProviderServices(): Response<ProviderServicesResponse>

    @POST("provider/services")
    suspend fun updateProviderService(@Body body: ProviderServiceUpdateRequest): Response<Any>

    /**
     * Looks up a transfer recipient by id and reuses ProviderInfo as the reply type.
     */
    @GET("wallet/user/{id}")
    suspend fun getRecipientInfo(@Path("id") id: Int): Response<ProviderInfo>

    /**
     * Drops null query values the same way getServices does, but sends no coordinates, and it also
     * returns a raw JSON tree.
     */
    @GET("services/my-requests")
    suspend fun getMyRequests(
        @Query("status") status: String? = null,
        @Query("paginate") paginate: Int? = null
    ): Response<JsonElement>

    // ── Identity Verification ─────────────────────────────────────────────
    @Multipart
    @POST("user/{id}/verify")
    suspend fun uploadVerification(
        @Path("id") userId: Int,
        @Part legalIdFront: MultipartBody.Part,
        @Part legalIdBack: MultipartBody.Part,
        @Part selfieVerification: MultipartBody.Part
    ): Response<Any>

    // ── Recurring Services ─────────────────────────────────────────────────
    @POST("recurring")
    suspend fun createRecurringService(
        @Body request: com.garteren.onroad.data.models.RecurringSetupRequest
    ): Response<com.garteren.onroad.data.models.ApiResponse<com.garteren.onroad.data.models.ScheduledService>>

    /**
     * The list comes wrapped in ApiResponse, so the caller must unwrap it before use.
     */
    @GET("recurring")
    suspend fun getRecurringServices(): Response<com.garteren.onroad.data.models.ApiResponse<List<com.garteren.onroad.data.models.ScheduledService>>>

    /**
     * Confirming returns a ServiceRequest, not the ScheduledService that the other recurring calls
     * return.
     */
    @POST("recurring/{id}/confirm")
    suspend fun confirmRecurringService(@Path("id") id: Int): Response<com.garteren.onroad.data.models.ApiResponse<com.garteren.onroad.data.models.ServiceRequest>>

    /**
     * status is a required query parameter on a PUT with no body, so every toggle sends, for
     * example, recurring/3/toggle?status=... .
     */
    @retrofit2.http.PUT("recurring/{id}/toggle")
    suspend fun toggleRecurringService(
        @Path("id") id: Int,
        @retrofit2.http.Query("status") status: String
    ): Response<com.garteren.onroad.data.models.ApiResponse<com.garteren.onroad.data.models.ScheduledService>>
}
