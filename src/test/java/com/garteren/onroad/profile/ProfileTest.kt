/*
 * Tests the profile screen's editing of name, phone and country, its photo change and its
 * identity-document upload. Each test starts from a freshly registered account whose session is
 * saved before MainActivity launches. Results are checked both in the UI and in the backend's
 * stored user. pickImage answers the GetContent image picker with a content URI that Robolectric's
 * content resolver serves. profileViewModel reaches into the navigation back stack to read the
 * profile view model's state, which the UI alone does not expose.
 */
package com.garteren.onroad.profile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ActivityScenario
import com.garteren.onroad.MainActivity
import com.garteren.onroad.testing.AppHost
import com.garteren.onroad.testing.AppHost.hasText
import com.garteren.onroad.testing.AppHost.waitForText
import com.garteren.onroad.ui.shared.ProfileViewModel
import com.garteren.onroad.utils.UiState
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The profile screen's view model, from the navigation back stack's view model stores. */
@Suppress("UNCHECKED_CAST")
internal fun profileViewModel(scenario: ActivityScenario<MainActivity>): ProfileViewModel {
    // Set inside onActivity, which runs the block on the main thread before returning, so it is
    // filled by the time it is read below.
    var vm: ProfileViewModel? = null
    scenario.onActivity { activity ->
        val store = activity.viewModelStore
        // The activity's store holds the navigation library's NavControllerViewModel, which is
        // matched by its simple class name rather than by a type reference.
        val navVm = store.keys().mapNotNull { store[it] }.first { it.javaClass.simpleName == "NavControllerViewModel" }
        // Its private viewModelStores field maps each back-stack entry to that entry's own store,
        // and reflection opens it here.
        val stores = navVm.javaClass.getDeclaredField("viewModelStores").apply { isAccessible = true }.get(navVm) as Map<String, ViewModelStore>
        // Takes the first ProfileViewModel found in any entry's store. first() throws
        // NoSuchElementException if none exists, so call this only after the profile screen has
        // been opened.
        vm = stores.values.flatMap { s -> s.keys().mapNotNull { s[it] } }.filterIsInstance<ProfileViewModel>().first()
    }
    return vm!!
}

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val settle = AppHost.settle()

    /**
     * Resets the app host, registers an account with the given role and saves its session, so the
     * launched activity starts logged in as that account.
     */
    private fun openProfile(role: String): AppHost.Account {
        AppHost.prepare()
        val me = AppHost.register(role)
        AppHost.saveSession(me)
        return me
    }

    private fun scrollTo(text: String) {
        // Scrolls the first scrollable container until a node with the text is composed, and
        // throws if that container has no such node.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
    }

    /**
     * Retries the scroll on each poll and swallows its failure, since the text may not exist yet
     * while a reply is still pending.
     */
    private fun waitScrolledTo(text: String) = compose.waitUntil(15_000) {
        runCatching { scrollTo(text) }
        compose.hasText(text)
    }

    /** The user picks an image in the system picker that GetContent opened for images. */
    private fun pickImage(scenario: ActivityScenario<MainActivity>, name: String) {
        // The name only makes each picked URI distinct; the four bytes are the image content the
        // app reads from it.
        val uri = Uri.parse("content://com.example.gallery/$name.jpg")
        shadowOf(AppHost.app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(byteArrayOf(1, 2, 3, 4)) }
        // Lets the click's recomposition and the activity-result launcher start the picker before
        // the shadow is asked for the started activity.
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            assertEquals("image/*", started.intent.type)
            // Delivers the picked URI as the picker's result, as if the user had chosen it.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    @Test
    fun editsNamePhoneAndCountry() {
        val me = openProfile("client")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Perfil")
            compose.onNodeWithText("Perfil").performClick()
            compose.waitForText("Cambiar foto")
            compose.onNodeWithText(me.name).assertExists()
            // Brings the form fields and the save button into view.
            scrollTo("Guardar Cambios")
            compose.onNodeWithText("Nombre").performTextReplacement("Ana Morales")
            compose.onNodeWithText("Teléfono").performTextReplacement("55512345")
            compose.onNodeWithText("País: Guatemala").performClick()
            compose.waitForText("Honduras")
            compose.onNodeWithText("Honduras").performClick()
            compose.onNodeWithText("Guardar Cambios").performClick()
            compose.waitForText("Perfil actualizado")
            val user = AppHost.backend.user(me.id)
            assertEquals("Ana Morales", user["name"].asString)
            assertEquals("55512345", user["phone"].asString)
            // The test expects that choosing Honduras stores country id 3.
            assertEquals(3, user["country"].asJsonObject["id"].asInt)
            compose.onNodeWithText("País: Honduras").assertExists()
            // The summary card with the name sits at the top, next to the photo button, so the
            // test scrolls back before checking that the old name is gone.
            scrollTo("Cambiar foto")
            assertTrue(compose.hasText("Ana Morales") && !compose.hasText(me.name))
        }
    }

    @Test
    fun changesPhoto() {
        val me = openProfile("client")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("Perfil")
            compose.onNodeWithText("Perfil").performClick()
            compose.waitForText("Cambiar foto")
            compose.onNodeWithText("Cambiar foto").performClick()
            pickImage(scenario, "avatar")
            compose.waitForText("Perfil actualizado")
            val user = AppHost.backend.user(me.id)
            val url = user["photo_url"].takeIf { !it.isJsonNull }?.asString
            assertNotNull(url)
            // The photo upload is stored under the name "photo".
            assertEquals("photo", user["uploads"].asJsonArray[0].asJsonObject["name"].asString)
            // The avatar the summary card draws is the new photo's.
            assertEquals(url, (profileViewModel(scenario).uiState.value as UiState.Success).data.avatar)
        }
    }

    @Test
    fun sendsIdentityDocumentsOnlyWhenAllThreeArePicked() {
        val me = openProfile("client")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("Perfil")
            compose.onNodeWithText("Perfil").performClick()
            compose.waitForText("Cambiar foto")
            scrollTo("Enviar Documentos")
            // A fresh account starts unverified.
            compose.onNodeWithText("Estado: Sin verificar").assertExists()
            // A client's profile has no provider settings between his data and the verification.
            assertFalse(compose.hasText("Ubicación de Servicio") || compose.hasText("Servicios que Ofreces"))
            compose.onNodeWithText("Elegir DPI (frente)").performClick()
            pickImage(scenario, "front")
            compose.onNodeWithText("Elegir DPI (reverso)").performClick()
            pickImage(scenario, "back")
            // Waiting for the back image's check mark makes sure both picks are registered before
            // the button state is checked.
            compose.waitForText("DPI (reverso) ✓")
            // With two of the three documents picked, the send button stays disabled.
            compose.onNodeWithText("Enviar Documentos").assertIsNotEnabled()
            compose.onNodeWithText("Elegir Selfie").performClick()
            pickImage(scenario, "selfie")
            compose.waitForText("Selfie ✓")
            // Picking alone uploads nothing; the files are sent only when the button is pressed.
            assertEquals(0, AppHost.backend.user(me.id)["uploads"].asJsonArray.size())
            compose.onNodeWithText("Enviar Documentos").assertIsEnabled().performClick()
            waitScrolledTo("Estado: En revisión")
            val user = AppHost.backend.user(me.id)
            assertEquals("pending", user["verification_status"].asString)
            // All three files are uploaded, in front, back, selfie order, and the status moves to
            // pending.
            assertEquals(listOf("legal_id_front", "legal_id_back", "selfie_verification"),
                user["uploads"].asJsonArray.map { it.asJsonObject["name"].asString })
        }
    }
}
