package com.garteren.onroad

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp
class OnRoadApplication : Application()
