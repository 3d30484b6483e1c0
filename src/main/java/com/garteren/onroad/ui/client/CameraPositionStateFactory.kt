/*
 * Creates a new CameraPositionState on each invoke, lets the init callback configure it, then
 * returns it.
 */
package com.garteren.onroad.ui.client

import com.google.maps.android.compose.CameraPositionState

class CameraPositionStateFactory(private val init: Function1<CameraPositionState, Unit>): Function0<CameraPositionState>
{
    public override fun invoke(): CameraPositionState
    {
        val positionState = CameraPositionState()
        init(positionState)
        return positionState
    }
}
