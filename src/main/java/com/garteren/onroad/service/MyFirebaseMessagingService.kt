/*
 * Handles push messaging in two paths. A rotated device token is sent to the server in the
 * background once a session token exists. Each incoming message becomes a high-importance
 * notification, and tapping it reopens MainActivity with the message's routing extras. ApiService
 * and DataStoreManager are injected by Hilt before either callback runs.
 */
package com.garteren.onroad.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.garteren.onroad.MainActivity
import com.garteren.onroad.data.api.ApiService
import com.garteren.onroad.data.models.FcmTokenRequest
import com.garteren.onroad.utils.DataStoreManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@AndroidEntryPoint(FirebaseMessagingService::class)
class MyFirebaseMessagingService : Hilt_MyFirebaseMessagingService() {

    @Inject
    lateinit var apiService: ApiService

    @Inject
    lateinit var dataStoreManager: DataStoreManager

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so a later onNewToken can
     * still launch. The work runs on the IO dispatcher, off the calling thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Sent only with a saved session: the endpoint needs the bearer token.
    override fun onNewToken(token: String) {
        scope.launch {
            if (dataStoreManager.getTokenValue().isNullOrEmpty()) return@launch
            try {
                apiService.updateFcmToken(FcmTokenRequest(fcmToken = token))
            } catch (e: Exception) {
                Log.e("ONROAD_FCM", "FCM token not sent: ${e.message}")
            }
        }
    }

    // The tap opens MainActivity with the extras it routes on (notification_type, service_id).
    override fun onMessageReceived(message: RemoteMessage) {
        val type = message.data["notification_type"]
        val serviceId = message.data["service_id"]
        // Title and body prefer the notification payload, then the data keys, then a fixed
        // default, so data-only messages still show text.
        val title = message.notification?.title ?: message.data["title"] ?: "OnRoad"
        val body = message.notification?.body ?: message.data["body"] ?: ""

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26 onward. Creating a channel whose id already exists does
        // not change it, so repeating the call for each message has no further effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Servicios", NotificationManager.IMPORTANCE_HIGH)
            )
        }
        val intent = Intent(this, MainActivity::class.java).apply {
            // With CLEAR_TOP and SINGLE_TOP, a running MainActivity is brought forward and
            // receives the extras through onNewIntent instead of a new instance being started.
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("notification_type", type)
            putExtra("service_id", serviceId)
        }
        // A fresh request code per message keeps each PendingIntent separate, so
        // FLAG_UPDATE_CURRENT does not overwrite an earlier notification's extras. Using the same
        // number as the notification id makes each message a new notification rather than a
        // replacement.
        val requestCode = System.currentTimeMillis().toInt()
        val pendingIntent = PendingIntent.getActivity(
            this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        manager.notify(requestCode, notification)
    }

    companion object {
        const val CHANNEL_ID = "onroad_services"
    }
}
