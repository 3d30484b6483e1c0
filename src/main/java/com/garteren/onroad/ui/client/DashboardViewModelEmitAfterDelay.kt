/*
 * Waits 500 milliseconds, then emits the route to the request's active service screen; the caller
 * stays suspended throughout.
 */
package com.garteren.onroad.ui.client

import com.garteren.onroad.data.models.ServiceRequest
import kotlinx.coroutines.delay

suspend fun DashboardViewModel.emitAfterDelay(activeReq: ServiceRequest) {
                    delay(500)
                    _navigationEvent.emit("active_service/${activeReq.id}")
                }
