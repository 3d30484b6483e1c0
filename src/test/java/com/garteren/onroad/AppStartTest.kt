/*
 * Checks that a launch with no saved session shows the splash subtitle first and the login form
 * after it. Freezing the compose clock before the launch keeps the splash delay from elapsing
 * until the subtitle has been asserted. Turning autoAdvance back on lets the delay run out.
 */
package com.garteren.onroad

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.test.core.app.ActivityScenario
import com.garteren.onroad.testing.AppHost
import com.garteren.onroad.testing.AppHost.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val settle = AppHost.settle()

    @Test
    fun withNoSessionShowsSplashThenLogin() {
        AppHost.prepare()
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Asistencia en carretera").assertIsDisplayed()
            compose.mainClock.autoAdvance = true
            compose.waitForText("Iniciar Sesión")
            compose.onNodeWithText("Correo Electrónico").assertIsDisplayed()
        }
    }
}
