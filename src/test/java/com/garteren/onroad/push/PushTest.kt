/*
 * Robolectric tests of push handling. They call the app's messaging service directly and start
 * MainActivity with the extras a notification tap carries. The first two tests check that a new
 * FCM token reaches the backend only once a session is saved, and that a message becomes a
 * notification whose content intent targets MainActivity. The rest start MainActivity with tap()
 * intents, either as a cold start or as a new intent to a running activity, and check which screen
 * each notification type opens for clients, providers and users with no session. Setup data goes
 * straight to the backend through AppHost and newRequest, not through the UI.
 */
package com.garteren.onroad.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.garteren.onroad.MainActivity
import com.garteren.onroad.service.MyFirebaseMessagingService
import com.garteren.onroad.provider.acceptQuoteFrom
import com.garteren.onroad.provider.createService
import com.garteren.onroad.testing.AppHost
import com.garteren.onroad.testing.AppHost.hasText
import com.garteren.onroad.testing.AppHost.waitForText
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Where the FCM server would act, the test calls the app's messaging service or starts MainActivity as a tap does. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val settle = AppHost.settle()

    /**
     * These are the same two extras the notification's content intent is shown to carry in the
     * second test.
     */
    private fun tap(type: String, id: String?) = Intent(AppHost.app, MainActivity::class.java)
        .putExtra("notification_type", type).putExtra("service_id", id)

    /**
     * A JSON null means the server has received no token yet, which becomes Kotlin null here.
     */
    private fun fcmToken(userId: Int) = AppHost.backend.user(userId)["fcm_token"].takeUnless { it.isJsonNull }?.asString

    private fun newRequest(client: AppHost.Account, description: String): Int {
        val body = JsonObject().apply {
            addProperty("description", description); addProperty("address", "Calzada Roosevelt 22-43")
            addProperty("location_lat", 14.62); addProperty("location_lng", -90.55); addProperty("service_category_id", 1)
        }
        // The new request's ID is read from the "data" object of the 201 answer; category 1 is the
        // first seeded service type.
        return AppHost.backend.call("POST", "services", client.token, body).asJsonObject["data"].asJsonObject["id"].asInt
    }

    @Test
    fun aNewTokenIsSentOnlyWithASavedSession() {
        AppHost.prepare()
        val me = AppHost.register("client")
        // create() runs the service's onCreate without binding it, so its callbacks can be called
        // directly.
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onNewToken("token-without-session")
        // The pause gives any upload time to arrive, so null afterwards means none was sent rather
        // than none yet.
        Thread.sleep(1_000)
        assertEquals(null, fcmToken(me.id))

        AppHost.saveSession(me)
        service.onNewToken("token-1")
        compose.waitUntil(5_000) { fcmToken(me.id) == "token-1" }
    }

    @Test
    fun aMessageBecomesANotificationWhoseTapOpensMainActivityWithItsData() {
        AppHost.prepare()
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // Title and body travel as data fields, not as a notification payload.
        service.onMessageReceived(
            RemoteMessage.Builder("sender@fcm").addData("notification_type", "quote_accepted")
                .addData("service_id", "42").addData("title", "Cotización aceptada").addData("body", "Tu cotización fue aceptada").build()
        )
        val manager = shadowOf(AppHost.app.getSystemService(NotificationManager::class.java))
        // single() also proves that exactly one notification was posted.
        val notification = manager.allNotifications.single()
        assertEquals(MyFirebaseMessagingService.CHANNEL_ID, notification.channelId)
        assertTrue(manager.notificationChannels.any { it.id == MyFirebaseMessagingService.CHANNEL_ID })
        val pending = shadowOf(notification.contentIntent)
        assertTrue(pending.isActivity)
        assertTrue(pending.flags and PendingIntent.FLAG_IMMUTABLE != 0)
        val intent = pending.savedIntent
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertEquals("quote_accepted", intent.getStringExtra("notification_type"))
        assertEquals("42", intent.getStringExtra("service_id"))
    }

    @Test
    fun serviceUpdatesOpenTheClientsRequestOnColdStartAndWhileRunning() {
        AppHost.prepare()
        val client = AppHost.register("client")
        AppHost.saveSession(client)
        val first = newRequest(client, "Se me ponchó una llanta")
        // setup() takes the activity from create to resume with the tap intent, which is the
        // cold-start path.
        val controller = Robolectric.buildActivity(MainActivity::class.java, tap("status_update", "$first")).setup()
        compose.waitForText("Se me ponchó una llanta")

        // The first request is cancelled through the API, so only the second stays open for the
        // client.
        AppHost.backend.call("PUT", "services/$first", client.token, JsonObject().apply { addProperty("status", "cancelled") })
        val second = newRequest(client, "La batería no arranca")
        // newIntent reaches the activity that is already running; wallet_update has no service ID
        // and opens the wallet.
        controller.newIntent(tap("wallet_update", null))
        compose.waitForText("Balance disponible")
        controller.newIntent(tap("new_request", "$second"))
        compose.waitForText("La batería no arranca")
        // Opened alone by the tap, Back from the request leaves the app.
        controller.get().onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        assertTrue(controller.get().isFinishing)
        // buildActivity is not closed automatically as ActivityScenario.use is, so the lifecycle
        // is ended here.
        controller.pause().stop().destroy()
    }

    @Test
    fun providerTapsOpenHisDashboardOrHisJob() {
        AppHost.prepare()
        val provider = AppHost.register("provider", name = "Taller Pérez")
        AppHost.saveSession(provider)
        val client = AppHost.register("client", name = "Lucía Ramos")
        val job = createService(client, 4, "Grúa para sedán", 14.62, -90.55)
        // A 40.00 quote falls in the ≤ 50 tier and costs 2 tokens, and the backend refuses a quote
        // when the balance is below its cost, so 5 tokens are enough.
        AppHost.backend.credit(provider.id, 5)
        acceptQuoteFrom(provider, client, job, 40.0)
        // An unknown notification type sends the provider to his dashboard.
        ActivityScenario.launch<MainActivity>(tap("mystery", "$job")).use { compose.waitForText("Disponibles") }
        ActivityScenario.launch<MainActivity>(tap("chat_message", "$job")).use {
            compose.waitForText("Cliente: Lucía Ramos")
            compose.onNodeWithContentDescription("Volver").performClick()
            compose.waitForText("Disponibles")
        }
    }

    @Test
    fun aReminderOrProfileUpdateOpensThatScreenAndWithoutARoleNothingRoutes() {
        AppHost.prepare()
        ActivityScenario.launch<MainActivity>(tap("status_update", "5")).use {
            compose.waitForText("Iniciar Sesión")
            val until = System.currentTimeMillis() + 3_000
            // waitUntil is used as a roughly 3 s delay that keeps Compose running, so any routing
            // the tap might cause has time to happen before the checks.
            compose.waitUntil(5_000) { System.currentTimeMillis() > until }
            assertTrue(compose.hasText("Iniciar Sesión"))
            assertFalse(compose.hasText("Trabajo #5"))
        }
        AppHost.saveSession(AppHost.register("client"))
        ActivityScenario.launch<MainActivity>(tap("recurring_reminder", "999")).use {
            // No schedule has ID 999, so the reminder opens its not-found message.
            compose.waitForText("No se encontró el servicio programado")
        }
        ActivityScenario.launch<MainActivity>(tap("profile_update", null)).use {
            compose.waitForText("Mi Perfil")
            compose.onNodeWithContentDescription("Volver").performClick()
            // Back from the profile lands on the client's home, which lists the seeded service
            // types.
            compose.waitForText("Cambio de llanta")
        }
    }
}
