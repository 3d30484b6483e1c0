/*
 * Builds the app-wide HTTP stack for Hilt: one DataStoreManager, an interceptor that stamps
 * headers from the stored token, and a basic logger. An OkHttpClient combines these with
 * AuthAuthenticator, and the Retrofit instance built on that client creates ApiService. Every
 * provider is a singleton, so the base URL is read only once, when Retrofit is first built.
 */
package com.garteren.onroad.di

import android.content.Context
import com.garteren.onroad.data.api.ApiService
import com.garteren.onroad.data.api.AuthAuthenticator
import com.garteren.onroad.utils.Constants
import com.garteren.onroad.utils.DataStoreManager
import com.google.gson.Gson
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    /** The base URL is a setting: the JVM system property "onroad.base_url", else Constants.BASE_URL. */
    const val BASE_URL_PROPERTY = "onroad.base_url"

    @Provides
    @Singleton
    fun provideDataStoreManager(@ApplicationContext context: Context): DataStoreManager = DataStoreManager(context)

    // Reads the stored token on OkHttp's thread for each request.
    @Provides
    @Singleton
    fun provideAuthInterceptor(dataStoreManager: DataStoreManager): Interceptor = Interceptor { chain ->
        val token = runBlocking { dataStoreManager.getTokenValue() }
        // Accept is set on every request. Authorization is added only for a non-null, non-empty
        // token, so calls made before login go out without it.
        val request = chain.request().newBuilder().header("Accept", "application/json")
        if (!token.isNullOrEmpty()) request.header("Authorization", "Bearer $token")
        chain.proceed(request.build())
    }

    /**
     * BASIC level logs only the request and response lines, so headers and bodies, including the
     * bearer header, are not written to the log.
     */
    @Provides
    @Singleton
    fun provideLoggingInterceptor(): HttpLoggingInterceptor =
        HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }

    /**
     * Application interceptors run in the order they are added, so the logger sees the headers the
     * auth interceptor set. OkHttp consults the authenticator when a reply is 401.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(
        authInterceptor: Interceptor,
        loggingInterceptor: HttpLoggingInterceptor,
        authAuthenticator: AuthAuthenticator
    ): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(authInterceptor)
        .addInterceptor(loggingInterceptor)
        .authenticator(authAuthenticator)
        .build()

    @Provides
    @Singleton
    fun provideRetrofit(okHttpClient: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(System.getProperty(BASE_URL_PROPERTY) ?: Constants.BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create(Gson()))
        .build()

    @Provides
    @Singleton
    fun provideApiService(retrofit: Retrofit): ApiService = retrofit.create(ApiService::class.java)
}
