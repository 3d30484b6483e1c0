/*
 * Dismiss button of the cancel dialog: it only sets the shared dialog flag to false, closing the
 * dialog without cancelling the request.
 */
package com.garteren.onroad.ui.client

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ActiveRequestDismissButton(showCancelDialog: MutableState<Boolean>)
{
    TextButton(
        onClick =
            {
                showCancelDialog.value = false
            },
        content = { Text("Volver") }
    )
}
