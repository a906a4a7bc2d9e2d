/*
 * Shows a modal paywall with two purchase buttons and a dismiss button. Product details come from
 * the billing object in the app graph as flows collected into Compose state. Each button hands its
 * product and the hosting activity to that billing object's purchase launcher.
 */
package io.evtetia.app.ui.paywall

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import io.evtetia.app.AppGraph

/**
 * Paywall dialog offering the lifetime unlock and the monthly plan;
 * [reason] explains to the user why it is shown.
 */
@Composable
fun PaywallDialog(
    reason: String,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val graph = AppGraph.from(context)
    // Null when the composition's context is not an Activity, for example a wrapped context, and
    // then both purchase buttons stay disabled.
    val activity = context as? Activity
    // Both details start as null, so the buttons are disabled until the billing flows emit their
    // first value.
    val lifetime by graph.billing.lifetimeDetails.collectAsState(initial = null)
    val monthly by graph.billing.monthlyDetails.collectAsState(initial = null)

    // Tapping outside the dialog or pressing back calls the same onDismiss as "Not now".
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Unlock every masterpiece") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The caller's reason is shown above the fixed sales text.
                Text(reason, style = MaterialTheme.typography.bodyLarge)
                Text(
                    "Unlimited masterpieces, all your kids, the art-book PDF, and " +
                        "watermark-free character cards. One payment. No subscription " +
                        "that deletes memories.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        },
        confirmButton = {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The click handler runs only while the button is enabled, which requires both
                // lifetime and activity to be non-null. Starting a purchase does not call
                // onDismiss, so the dialog stays open until the caller removes it.
                Button(
                    onClick = { lifetime?.let { graph.billing.launchPurchase(activity!!, it) } },
                    enabled = lifetime != null && activity != null,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Unlock everything")
                }
                // Follows the same enable rule as the lifetime button, but is gated on the monthly
                // details instead.
                OutlinedButton(
                    onClick = { monthly?.let { graph.billing.launchPurchase(activity!!, it) } },
                    enabled = monthly != null && activity != null,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Monthly plan")
                }
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
            ) { Text("Not now") }
        },
    )
}
