/*
 * Application class whose annotation makes Hilt set up app-wide dependency injection.
 */
package com.garteren.onroad

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class OnRoadApplication : Hilt_OnRoadApplication()
