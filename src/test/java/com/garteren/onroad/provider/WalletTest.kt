/*
 * Robolectric Compose tests of the provider's wallet, each driven through MainActivity as a user
 * would. Every test first calls providerWith, which resets the app and the backend session and
 * logs in a provider with a chosen balance. It then launches MainActivity and checks both the
 * screen and, through AppHost.backend, the server's state. Image picks work in a fixed order: the
 * test clicks the gallery or receipt button, and then pickImage answers the ACTION_GET_CONTENT
 * request that click started with bytes registered for a content URI. In the transfer test those
 * bytes are a PNG of a QR code drawn by qrBitmap.
 */
package com.garteren.onroad.provider

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.garteren.onroad.MainActivity
import com.garteren.onroad.testing.AppHost
import com.garteren.onroad.testing.AppHost.hasText
import com.garteren.onroad.testing.AppHost.waitForText
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Issue 10: the wallet, transfers by typed ID and by a QR image, the receive QR, recharges. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels for the QR images
class WalletTest {
    /**
     * The empty rule starts no activity: each test launches MainActivity with ActivityScenario,
     * and the rule then finds the composition that activity hosts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * After every test, passing or not, this waits for a DataStore read to finish while the main
     * looper turns, so a later test's prepare() is not held up by leftover store work.
     */
    @get:Rule
    val settle = AppHost.settle()

    @Test
    fun walletShowsBalanceRatesMovementsAndMyReceiveQr() {
        // The 50 tokens come from credit(), which the backend records as a movement with concept
        // "Recarga aprobada" and +50 tokens; the assertions below look for that row.
        val me = providerWith(50)
        ActivityScenario.launch(MainActivity::class.java).use {
            openWallet()
            compose.waitForText("50 XT")
            // The backend's first seeded rate runs from 10 to 49.99. Its top rate has no maximum
            // and gives 80 tokens, which is why "250.00 o más" and "80 XT" appear.
            compose.waitForText("10.00 – 49.99")
            compose.onNodeWithText("250.00 o más").assertExists()
            compose.onNodeWithText("80 XT").assertExists()
            compose.scrollTo("Recarga aprobada")
            compose.onNodeWithText("+50 XT").assertExists()

            compose.scrollTo("Recibir")
            compose.onNodeWithText("Recibir").performClick()
            compose.waitForText("ID: ${me.id}")
            compose.onNodeWithText(me.name).assertExists()
            compose.onNodeWithContentDescription("Código QR para recibir tokens").assertExists()
        }
    }

    @Test
    fun aWalletThatFailsToLoadShowsTheErrorAndLoadsAgain() {
        providerWith(20)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("20 XT")
            // This arms one failure: only the next GET to the "wallet" path answers 503 with this
            // message, so the Reintentar click below gets a normal answer.
            AppHost.backend.failNext("GET", "wallet", 503, "Servicio no disponible")
            compose.onNodeWithText("Billetera").performClick()
            compose.waitForText("Servicio no disponible")
            compose.onNodeWithText("Reintentar").performClick()
            compose.waitForText("Conversión de Tokens")
            compose.waitForText("Balance disponible")
        }
    }

    @Test
    fun transferGoesToATypedIdOrToTheIdOfAQrImage() {
        val me = providerWith(50)
        val first = AppHost.register("client", name = "Beto Receptor")
        val second = AppHost.register("provider", name = "Carla Receptora")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openWallet()
            compose.waitForText("50 XT")
            compose.onNodeWithText("Transferir").performClick()
            compose.waitForText("Identificar Destinatario")
            val idField = compose.onNodeWithText("ID de Conductor")
            // No user has this ID in a fresh backend, so GET wallet/user/{id} answers 404 "User
            // not found.", and the dialog shows that message.
            idField.performTextInput("999999")
            compose.onNodeWithText("Validar Usuario").performClick()
            compose.waitForText("User not found.")
            idField.performTextClearance()
            idField.performTextInput("99999999999") // more digits than any ID: no lookup, and no crash
            compose.onNodeWithText("Validar Usuario").performClick()
            // The over-long ID leaves the dialog on its first step.
            compose.onNodeWithText("Identificar Destinatario").assertExists()
            idField.performTextClearance()
            idField.performTextInput("${first.id}")
            compose.onNodeWithText("Validar Usuario").performClick()
            compose.waitForText("Beto Receptor")
            // Sending 15 of 50 leaves the sender 35 and gives the recipient 15, as the screen and
            // both backend balances confirm.
            sendAmount("15")
            compose.waitForText("Transferencia realizada con éxito")
            compose.waitForText("35 XT")
            // This is the concept of the sender's transfer_out movement.
            compose.scrollTo("Transferencia a Beto Receptor")
            // balance() asks the server with each account's own token, so these checks do not
            // depend on what the UI shows.
            assertEquals(35, balance(me))
            assertEquals(15, balance(first))

            compose.scrollTo("Transferir")
            compose.onNodeWithText("Transferir").performClick()
            compose.waitForText("Identificar Destinatario")
            compose.onNodeWithContentDescription("Elegir QR de la galería").performClick()
            // The URI is arbitrary; its contents come only from the stream that pickImage
            // registers for it.
            val uri = Uri.parse("content://com.example.gallery/images/1")
            val png = ByteArrayOutputStream().also {
                // The QR holds JSON whose provider_id is the second account's ID; the test expects
                // the app to look the recipient up from it, since that name must appear next.
                qrBitmap("{\"type\":\"token_transfer\",\"provider_id\":${second.id}}").compress(Bitmap.CompressFormat.PNG, 100, it)
            }.toByteArray()
            pickImage(scenario, uri, png)
            compose.waitForText("Carla Receptora")
            // 35 − 5 leaves 30 for the sender, and the second recipient gets 5.
            sendAmount("5")
            compose.scrollTo("Transferencia a Carla Receptora")
            assertEquals(30, balance(me))
            assertEquals(5, balance(second))
        }
    }

    @Test
    fun rechargeSendsTheTokensAccountAndReceipt() {
        // Zero skips credit(), which rejects non-positive amounts, so the wallet has no movements,
        // as the last step checks.
        val me = providerWith(0)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openWallet()
            compose.waitForText("Recargar")
            compose.onNodeWithText("Recargar").performClick()
            compose.waitForText("Banco Industrial")
            compose.onNodeWithText("BAC Credomatic").assertExists()
            compose.onNodeWithText("Banrural").performScrollTo().performClick()
            // 12 tokens matches the backend's second rate (50 to 99.99 gives 12 tokens), so the
            // screen shows that deposit range.
            compose.onNode(hasText("Tokens") and hasSetTextAction()).performScrollTo().performTextInput("12")
            compose.waitForText("Monto a depositar: 50.00 – 99.99")
            compose.onNodeWithText("Enviar Solicitud").performScrollTo().assertIsNotEnabled() // no receipt yet
            compose.onNodeWithText("Elegir comprobante").performScrollTo().performClick()
            // The bytes are arbitrary; only their count is checked, against the receipt_size the
            // server stored.
            val receipt = ByteArray(2048) { (it % 251).toByte() }
            pickImage(scenario, Uri.parse("content://com.example.gallery/images/2"), receipt)
            compose.waitForText("Comprobante seleccionado ✓")
            compose.onNodeWithText("Enviar Solicitud").performScrollTo().performClick()
            compose.waitForText("Solicitud de recarga enviada")
            // single() fails unless exactly one recharge was recorded for this user.
            val recharge = AppHost.backend.user(me.id)!!["recharges"].asJsonArray.single().asJsonObject
            assertEquals(12, recharge["tokens_requested"].asInt)
            // 2 is the ID of the seeded bank account that was clicked above.
            assertEquals(2, recharge["id_company_account"].asInt)
            assertEquals(receipt.size, recharge["receipt_size"].asInt)
            compose.scrollTo("Aún no tienes movimientos.") // pending until the company approves it
        }
    }

    /**
     * prepare() must run first: it clears the saved session and points the app at the backend.
     * saveSession comes last so the next launch starts logged in as this provider.
     */
    private fun providerWith(tokens: Int): AppHost.Account {
        AppHost.prepare()
        val me = AppHost.register("provider")
        if (tokens > 0) AppHost.backend.credit(me.id, tokens)
        AppHost.saveSession(me)
        return me
    }

    /** From the provider's dashboard through the bottom bar, as a user goes there. */
    private fun openWallet() {
        compose.waitForText("Billetera")
        compose.onNodeWithText("Billetera").performClick()
        compose.waitForText("Conversión de Tokens")
    }

    /** Steps 2 and 3 of the transfer dialog, once the recipient shows. */
    private fun sendAmount(amount: String) {
        // Continuar moves from the recipient step to the amount step.
        compose.onNodeWithText("Continuar").performClick()
        compose.onNode(hasText("Ingresar Monto") and hasSetTextAction()).performTextInput(amount)
        compose.onNodeWithText("CONFIRMAR").performClick()
        // Requiring a click action picks the button, not text that merely reads the same.
        val confirm = hasText("Confirmar Transferencia") and hasClickAction()
        // The confirmation button appears only after CONFIRMAR, so the test polls for it for up to
        // 15 s.
        compose.waitUntil(15_000) { compose.onAllNodes(confirm).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(confirm).performClick()
    }

    /** The gallery answers the app's GetContent request with the image at uri. */
    private fun pickImage(scenario: ActivityScenario<MainActivity>, uri: Uri, bytes: ByteArray) {
        // The stream must be registered before the result is delivered, because the app reads the
        // URI when the result arrives.
        shadowOf(AppHost.app.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            // The picker's answer is delivered as RESULT_OK with the URI as the data, as a gallery
            // returning a choice.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    private fun qrBitmap(text: String): Bitmap {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        // Pixel index i maps to column i % 300 and row i / 300, so the array is row-major; for
        // example, index 301 reads the module at (1, 1).
        return Bitmap.createBitmap(IntArray(300 * 300) { if (m[it % 300, it / 300]) Color.BLACK else Color.WHITE }, 300, 300, Bitmap.Config.ARGB_8888)
    }

    private fun balance(account: AppHost.Account) =
        AppHost.backend.call("GET", "wallet", account.token, null).asJsonObject["wallet"].asJsonObject["token_balance"].asInt
}
