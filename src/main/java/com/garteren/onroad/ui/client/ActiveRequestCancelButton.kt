/*
 * Confirm button of the active-request cancel dialog: a red text button that closes the dialog and
 * then asks the view model to cancel the service.
 */
package com.garteren.onroad.ui.client

import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
internal fun ActiveRequestCancelButton(viewModel: DashboardViewModel, showCancelDialog: MutableState<Boolean>)
{
    TextButton(
        onClick =
            {
                showCancelDialog.value = false
                viewModel.cancelService()
            },
        colors = ButtonDefaults.textButtonColors(contentColor = Color.Red),
        content = { Text("Sí, cancelar") }
    )
}
