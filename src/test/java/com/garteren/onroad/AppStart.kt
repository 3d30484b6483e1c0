/*
 * Runs the app once under Robolectric as a manual start, not as a check. It waits for the login
 * screen and, if the start.as property names a role, registers an account for it and signs in
 * through the form. It then prints every text on screen and saves a PNG of the window. The compose
 * rule and AppHost's settle rule wrap the run, and AppHost.prepare is called before the activity
 * is launched.
 */
package com.garteren.onroad

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.garteren.onroad.testing.AppHost
import com.garteren.onroad.testing.AppHost.screenTexts
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: launches MainActivity (the app's own OnRoadApplication and Hilt graph) under
 * Robolectric against the backend stand-in, prints the texts on screen and writes
 * target/start/screen.png. With -Dstart.as=client or -Dstart.as=provider it first registers that
 * account at the stand-in and logs in through the login screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val settle = AppHost.settle()

    @Test
    fun start() {
        AppHost.prepare()
        val role = System.getProperty("start.as")
        // Waits up to 15 s for the login button text, which appears only after the splash has
        // finished.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Iniciar Sesión").fetchSemanticsNodes().isNotEmpty() }
            if (role != null) {
                val account = AppHost.register(role, "Ana Prueba")
                compose.onNodeWithText("Correo Electrónico").performTextInput(account.email)
                compose.onNodeWithText("Contraseña").performTextInput("secreto123")
                compose.onNodeWithText("Iniciar Sesión").performClick()
                // Login counts as done once the email field is gone from the semantics tree.
                compose.waitUntil(15_000) { compose.onAllNodesWithText("Correo Electrónico").fetchSemanticsNodes().isEmpty() }
                // A fixed 3 s window lets the landing screen load its data before the texts are
                // read. waitUntil only polls the clock here.
                val settle = System.currentTimeMillis() + 3_000
                compose.waitUntil(5_000) { System.currentTimeMillis() > settle }
            }
            println("== Texts on screen ==")
            compose.screenTexts().forEach { println(it) }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The decor view is drawn into a bitmap of its own size. Native graphics mode lets
                // this drawing produce real pixels.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File("target/start/screen.png").apply { parentFile?.mkdirs() }
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("== Screenshot: ${file.absolutePath} ==")
            }
        }
    }
}
