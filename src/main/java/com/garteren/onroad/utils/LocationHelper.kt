/*
 * Wraps the platform LocationManager and Geocoder for coroutine callers. getCurrentLocation moves
 * to the IO dispatcher, asks for a fresh fix where the SDK allows one and otherwise falls back to
 * cached fixes. Address lookups share one lazily built Geocoder in the default locale, and
 * getLocationFromAddress reuses getAddressSuggestions and takes its first hit. Missing permission,
 * geocoder errors and empty results become null, an empty list or a coordinate string, so callers
 * never see an exception.
 */
package com.garteren.onroad.utils

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Locale
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Device position (the framework's LocationManager), geocoding (Geocoder) and distances in km.
 */
class LocationHelper @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * The Geocoder is built on first use, so a helper that never geocodes never creates one.
     */
    private val geocoder by lazy { Geocoder(context, Locale.getDefault()) }

    // A current fix from the GPS or network provider (SDK 30+), else the freshest last known fix
    // among the providers; null without a fix or without permission.
    suspend fun getCurrentLocation(): Location? = withContext(Dispatchers.IO) {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            // GPS is preferred and network is used only when GPS is disabled. With neither
            // provider enabled, the current-fix request is skipped.
            val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .firstOrNull { manager.isProviderEnabled(it) }
            val current = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && provider != null) {
                suspendCancellableCoroutine<Location?> { cont ->
                    val signal = CancellationSignal()
                    // Cancelling the coroutine also cancels the platform request through the
                    // signal.
                    cont.invokeOnCancellation { signal.cancel() }
                    // The executor runs the callback directly on whichever thread delivers it. A
                    // null result falls through to the cached fixes below.
                    manager.getCurrentLocation(provider, signal, { it.run() }) { cont.resume(it) }
                }
            } else null
            // Freshness is judged by Location.time, and only enabled providers are queried.
            current ?: manager.getProviders(true)
                .mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
        } catch (_: SecurityException) {
            null
        }
    }

    fun calculateDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val results = FloatArray(1)
        Location.distanceBetween(lat1, lon1, lat2, lon2, results)
        // distanceBetween writes metres into results[0], so 1500 m comes back as 1.5.
        return results[0] / 1000.0
    }

    // Blocking reverse geocoding; falls back to the coordinates when no address is found.
    @Suppress("DEPRECATION")
    fun getAddressFromLocation(lat: Double, lng: Double): String {
        val address = try {
            geocoder.getFromLocation(lat, lng, 1)?.firstOrNull()
        } catch (_: Exception) {
            null
        }
        // With no address, lat 14.6349 and lng -90.5069 give "14.63490, -90.50690". Locale.US
        // keeps the decimal separator a dot whatever the device locale.
        return address?.getAddressLine(0) ?: String.format(Locale.US, "%.5f, %.5f", lat, lng)
    }

    suspend fun getLocationFromAddress(address: String?): Pair<Double, Double>? {
        if (address.isNullOrBlank()) return null
        return getAddressSuggestions(address).firstOrNull()?.let { it.latitude to it.longitude }
    }

    // Forward geocoding: on SDK 33+ the listener form, as Android recommends there.
    suspend fun getAddressSuggestions(query: String): List<Address> {
        if (query.isBlank()) return emptyList()
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                suspendCancellableCoroutine { cont ->
                    geocoder.getFromLocationName(query, 5, object : Geocoder.GeocodeListener {
                        override fun onGeocode(addresses: MutableList<Address>) = cont.resume(addresses)
                        // A geocoder error resumes with an empty list instead of failing the
                        // coroutine.
                        override fun onError(errorMessage: String?) = cont.resume(emptyList())
                    })
                }
            } else withContext(Dispatchers.IO) {
                @Suppress("DEPRECATION")
                geocoder.getFromLocationName(query, 5) ?: emptyList()
            }
        } catch (_: Exception) {
            emptyList()
        }
    }
}
