/*
 * Renders the body of the client's active service request card as a scrollable column, choosing
 * between two phases by whether the request has a providerId. Before assignment it lists incoming
 * quotes as clickable cards, or shows searching indicators while there are none. After assignment
 * it shows the specialist with call and WhatsApp actions and a progress stepper. Inputs arrive as
 * State holders, so reading their values inside invoke recomposes the card when the request or
 * cancel state changes. The bottom cancel button only raises the shared showCancelDialog flag.
 */
package com.garteren.onroad.ui.client

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garteren.onroad.data.models.ServiceRequest
import com.garteren.onroad.ui.theme.AmberPrimary
import com.garteren.onroad.utils.UiState

/**
 * Holds everything the card needs as constructor values, so one instance can be invoked as a
 * composable with just the surrounding ColumnScope.
 */
internal class ActiveRequestCardContent(
    private val context: Context,
    private val status: String,
    private val activeRequest: State<ServiceRequest?>,
    private val onNavigateToProfile: (Int) -> Unit,
    private val viewModel: DashboardViewModel,
    private val cancelServiceState: State<UiState<ServiceRequest?>>,
    private val showCancelDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        // Scrolls vertically so a long quote list or specialist details stay reachable inside the
        // card's fixed space.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(20.dp)
        ) {
            // A null request also lands here: value null gives providerId null and quotes null, so
            // it shows "Buscando especialistas...", the spinner and the linear bar below.
            if (activeRequest.value?.providerId == null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Both the title and the spinner key off the same empty-or-null check, so the
                    // spinner appears exactly while the title says it is still searching.
                    Text(
                        text = if (activeRequest.value?.quotes.isNullOrEmpty()) "Buscando especialistas..." else "Especialistas Disponibles",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    if (activeRequest.value?.quotes.isNullOrEmpty()) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = AmberPrimary,
                            strokeWidth = 2.dp
                        )
                    }
                }
                // The null-safe chain treats a missing request and an empty list alike, so quote
                // cards only render when at least one quote exists.
                if (!activeRequest.value?.quotes.isNullOrEmpty()) {
                    Spacer(modifier = Modifier.height(12.dp))
                    // The emptyList fallback only satisfies the nullable type; the check above
                    // already guarantees a non-empty list here.
                    for (quote in activeRequest.value?.quotes ?: emptyList()) {
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 0.dp, vertical = 4.dp)
                                .clickable(
                                    onClick = remember(quote, onNavigateToProfile) {
                                        {
                                            // A quote without a provider yields a card whose click
                                            // does nothing, rather than navigating with no id.
                                            quote.provider?.let { onNavigateToProfile(it.id) }
                                        }
                                    }
                                ),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFF222A3D)),
                            shape = RoundedCornerShape(12.dp)
                        ) {
                            // Called with the Card's column scope as receiver, so the quote layout
                            // stacks inside the card.
                            this@Card.QuoteCardContent(quote, viewModel, activeRequest)
                        }
                    }
                } else {
                    Spacer(modifier = Modifier.height(12.dp))
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth(),
                        color = AmberPrimary,
                        trackColor = Color(0xFF2D3449)
                    )
                }
            } else {
                val provider = activeRequest.value?.provider
                // Picks the first quote whose status matches case-insensitively; for statuses
                // "pending" then "ACCEPTED" the second is chosen, and with no match paymentMethods
                // is passed as null.
                val acceptedQuote =
                    activeRequest.value?.quotes?.firstOrNull { it.status?.lowercase() == "accepted" }
                // providerId can be set before the provider object itself is present, which is why
                // a syncing message covers that gap.
                if (provider != null) {
                    // Both actions are remembered per context so the lambdas keep their identity
                    // across recompositions. ACTION_DIAL opens the dialer with the number filled
                    // in rather than placing the call.
                    SpecialistCard(
                        provider = provider,
                        paymentMethods = acceptedQuote?.paymentMethods,
                        onCall = remember(context) {
                            { phone: String ->
                                context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
                            }
                        },
                        onWhatsApp = remember(context) {
                            { number: String ->
                                val url = "https://wa.me/$number"
                                // The number goes straight into the wa.me path, and ACTION_VIEW
                                // lets whatever handles that link open the chat.
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                            }
                        }
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    // The stepper is only reached once a provider is assigned and loaded. It
                    // receives the lower-cased status.
                    ProgressStepper(currentStatus = status)
                } else {
                    Text(
                        "Especialista Asignado. Sincronizando...",
                        color = Color.White,
                        fontSize = 14.sp
                    )
                }
            }
            // This footer renders in every phase, so the divider and the cancel area stay in the
            // same place.
            Spacer(modifier = Modifier.height(16.dp))
            HorizontalDivider(color = Color(0xFF2D3449))
            Spacer(modifier = Modifier.height(12.dp))
            // The cancel area disappears entirely once the status is "completed", rather than only
            // being disabled.
            if (status != "completed") {
                // Clicking only flips the shared dialog flag; no cancel request starts from this
                // button. It is enabled only when no cancel is loading and the status is neither
                // "arrived" nor "in_progress".
                OutlinedButton(
                    onClick = remember { { showCancelDialog.value = true } },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    // Cancelling is disabled while a cancel is pending or once the specialist has arrived or started
                    enabled = cancelServiceState.value !is UiState.Loading && status !in listOf(
                        "arrived",
                        "in_progress"
                    ),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = Color.Transparent,
                        contentColor = AmberPrimary
                    ),
                    border = BorderStroke(1.dp, AmberPrimary)
                ) {
                    // Receives the whole cancel state so the label can reflect a pending cancel.
                    CancelButtonContent(cancelState = cancelServiceState)
                }
            }
        }
    }

}
