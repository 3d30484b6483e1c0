/*
 * Reacts to each back-navigation event from the view model: if the active request's category is
 * recurring and going home was not already requested, it opens the recurring dialog; otherwise it
 * calls onGoHome.
 */
package com.garteren.onroad.ui.client

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garteren.onroad.data.models.ServiceRequest
import kotlinx.coroutines.flow.FlowCollector

class NavigateBackCollector<T>(private val onGoHome: () -> Unit, private val activeRequest: State<ServiceRequest?>, private val shouldGoHome: MutableState<Boolean>, private val showRecurringDialog: MutableState<Boolean>):
    FlowCollector<Unit>
{
    override suspend fun emit(value: Unit)
    {
        Log.d("NAV_DEBUG", "UI: Received navigateBackEvent from ViewModel.")
        val category = activeRequest.value?.category
        // A null request or null category counts as non-recurring and goes straight home.
        if (category?.isRecurring == true && !shouldGoHome.value)
            showRecurringDialog.value = true
        else onGoHome()
    }
}
