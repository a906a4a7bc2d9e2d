/*
 * Renders a scrolling settings page where the user manages the stored children, sees premium
 * status and can wipe every child. The repository and billing objects come from the AppGraph built
 * from the current context. The children list and the premium flag are collected as Compose state,
 * so the page recomposes whenever either source emits. Every repository write runs in a coroutine
 * launched from the composition's scope. Remembered flags for the paywall reason, the wipe
 * confirmation and the two form fields decide which dialogs appear and what the form holds.
 */
package io.evtetia.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import io.evtetia.app.AppGraph
import io.evtetia.app.R
import io.evtetia.app.ui.paywall.PaywallDialog
import io.evtetia.core.ui.SectionHeader

import kotlinx.coroutines.launch

@Composable
fun SettingsScreen() {
    val context = LocalContext.current
    val graph = AppGraph.from(context)
    val scope = rememberCoroutineScope()
    // The list is empty until the flow's first emission, so neither the artist cards nor the wipe
    // loop see any children before then.
    val children by graph.repository.children.collectAsState(initial = emptyList())
    // No initial value is passed, so the flow's current value is read at once and premium is never
    // briefly unknown.
    val premium by graph.billing.isPremium.collectAsState()
    // Null means no paywall is shown; a non-null string both opens PaywallDialog and is the reason
    // text passed to it.
    var showPaywall by remember { mutableStateOf<String?>(null) }

    var newName by remember { mutableStateOf("") }
    var newBirthYear by remember { mutableStateOf("") }
    var confirmWipe by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "Settings",
            style = MaterialTheme.typography.headlineMedium,
        )

        SectionHeader("Artists")
        children.forEach { child ->
            Card(Modifier.fillMaxWidth()) {
                Row(
                    Modifier.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(child.name, style = MaterialTheme.typography.titleMedium)
                        val bornAt = child.birthDateMs
                        if (bornAt != null) {
                            // Turns the stored epoch milliseconds back into a year in the device's
                            // time zone, so a birth date saved by the add button for 2019 displays
                            // as "Born 2019".
                            val year = java.time.Instant.ofEpochMilli(bornAt)
                                .atZone(java.time.ZoneId.systemDefault()).year
                            Text(
                                "Born $year",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    // A single child is deleted straight away, with no confirmation step, unlike
                    // the wipe below.
                    TextButton(onClick = { scope.launch { graph.repository.deleteChild(child) } }) {
                        Text(stringResource(R.string.kids_delete))
                    }
                }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = newName,
                onValueChange = { newName = it },
                label = { Text(stringResource(R.string.kids_child_name_hint)) },
                modifier = Modifier.weight(1f),
            )
            OutlinedTextField(
                value = newBirthYear,
                onValueChange = { newBirthYear = it.filter { ch -> ch.isDigit() }.take(4) },
                label = { Text(stringResource(R.string.kids_birth_year_hint)) },
                modifier = Modifier.weight(0.7f),
            )
        }
        // This button is enabled only while the name contains non-whitespace text; the birth year
        // is optional.
        OutlinedButton(
            onClick = {
                scope.launch {
                    // Free tier covers one child — adding beyond that requires Forever.
                    if (!premium && graph.repository.childCount() >= 1) {
                        // Returning here skips the add and leaves both fields as typed, so the
                        // user can retry after unlocking.
                        showPaywall = "Free covers one artist. Forever covers the whole crew."
                        return@launch
                    }
                    // An empty year or one outside 1990..2030 yields a null birth date, and the
                    // child is still added. A year like 2019 becomes 15 June 2019 at local
                    // midnight, in epoch milliseconds.
                    val birthDate = newBirthYear.toIntOrNull()
                        ?.takeIf { it in 1990..2030 }
                        ?.let { year ->
                            java.time.LocalDate.of(year, 6, 15).atStartOfDay(java.time.ZoneId.systemDefault())
                                .toInstant().toEpochMilli()
                        }
                    // The name is passed untrimmed, exactly as typed.
                    graph.repository.addChild(newName, birthDate)
                    // The fields are cleared only after addChild returns, so they still hold the
                    // input while the add is running.
                    newName = ""
                    newBirthYear = ""
                }
            },
            enabled = newName.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.kids_add)) }

        SectionHeader("CrayonKit Forever")
        // Premium users see a thank-you line; everyone else gets an unlock button that opens the
        // paywall with its own reason text.
        if (premium) {
            Text(
                "You have Forever. Thank you for keeping the memories.",
                style = MaterialTheme.typography.bodyLarge,
            )
        } else {
            Button(
                onClick = { showPaywall = "Everything, unlocked, once." },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.moments_unlock)) }
        }

        SectionHeader("Your data")
        Text(
            "Everything — art, voice notes, heroes — lives on this phone. No account, no cloud, " +
                "no ads, no analytics. Sharing happens only when you tap share.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            "Privacy policy: drawings.example/privacy",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // This only raises the confirmation flag; nothing is deleted until the dialog's confirm
        // button is pressed.
        OutlinedButton(
            onClick = { confirmWipe = true },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.kids_delete_all)) }

        SectionHeader("About")
        Text(
            "CrayonKit 0.1.0 — every drawing becomes a story.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    if (confirmWipe) {
        // Confirming lowers the flag first, then deletes the children one by one from the list as
        // it was last collected. Dismissing the dialog or tapping cancel just clears the flag.
        AlertDialog(
            onDismissRequest = { confirmWipe = false },
            title = { Text(stringResource(R.string.kids_delete_all)) },
            text = { Text("This deletes every story and drawing. There's no undo.") },
            confirmButton = {
                Button(onClick = {
                    confirmWipe = false
                    scope.launch { children.forEach { graph.repository.deleteChild(it) } }
                }) { Text(stringResource(R.string.kids_delete)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmWipe = false }) { Text(stringResource(R.string.kids_cancel)) }
            },
        )
    }

    // The dialog stays up while a reason is set, and its dismiss callback clears the reason to
    // close it.
    showPaywall?.let { reason ->
        PaywallDialog(reason = reason, onDismiss = { showPaywall = null })
    }
}
