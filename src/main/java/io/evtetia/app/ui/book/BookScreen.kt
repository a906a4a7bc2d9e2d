/*
 * Shows a screen for building a printable PDF art book from the gallery, filtered to one child or
 * to everyone, with a choice of artworks per page and page size. Artworks and children come from
 * repository flows, and the premium flag comes from billing. A tap from a non-premium user only
 * opens a paywall dialog. A premium tap runs BookBuilder.buildAndShare in a coroutine, using the
 * `building` flag to show a spinner and block repeat taps, and `status` to report failure.
 */
package io.evtetia.app.ui.book

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import io.evtetia.app.AppGraph
import io.evtetia.app.ui.paywall.PaywallDialog
import io.evtetia.core.ui.PillChip
import io.evtetia.core.ui.SectionHeader
import kotlinx.coroutines.launch

@Composable
fun BookScreen() {
    val context = LocalContext.current
    val graph = AppGraph.from(context)
    val scope = rememberCoroutineScope()
    // Starting from an empty list means the first frame shows 0 masterpieces and a disabled button
    // until the flow emits.
    val artworks by graph.repository.artworks.collectAsState(initial = emptyList())
    val children by graph.repository.children.collectAsState(initial = emptyList())
    // With no initial value given, collectAsState needs isPremium to be a StateFlow, which
    // supplies its own current value.
    val premium by graph.billing.isPremium.collectAsState()

    // Null stands for "Everyone", both in the chip selection and in the filter below.
    var childId by remember { mutableStateOf<Long?>(null) }
    var perPage by remember { mutableStateOf(2) }
    var pageSize by remember { mutableStateOf(BookBuilder.PageSize.A4) }
    var building by remember { mutableStateOf(false) }
    var paywall by remember { mutableStateOf<String?>(null) }
    var status by remember { mutableStateOf<String?>(null) }

    // This is recomputed on every recomposition. With childId null, every artwork is kept. With
    // childId 3, only artworks whose childId is 3 stay.
    val selected = artworks.filter { childId == null || it.childId == childId }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Art book", style = MaterialTheme.typography.headlineMedium)
        Text(
            "A printable PDF of the whole gallery — the grandparent gift that costs nothing to make.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        SectionHeader("Whose book?")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PillChip("Everyone", childId == null, { childId = null })
            children.forEach { child ->
                PillChip(child.name, childId == child.id, { childId = child.id })
            }
        }

        SectionHeader("Layout")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(1, 2, 4).forEach { n ->
                PillChip("$n per page", perPage == n, { perPage = n })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PillChip("A4", pageSize == BookBuilder.PageSize.A4, { pageSize = BookBuilder.PageSize.A4 })
            PillChip(
                "US Letter", pageSize == BookBuilder.PageSize.LETTER,
                { pageSize = BookBuilder.PageSize.LETTER },
            )
        }

        Text("${selected.size} masterpieces in this book", style = MaterialTheme.typography.titleMedium)

        // The same flag also disables the button below, so a second build cannot start while one
        // is running.
        if (building) CircularProgressIndicator()
        Button(
            enabled = selected.isNotEmpty() && !building,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                if (!premium) {
                    paywall = "The art-book PDF comes with CrayonKit Forever."
                } else {
                    building = true
                    // Clears the previous failure message so it does not stay visible during a new
                    // attempt.
                    status = null
                    // The scope belongs to this composition, so leaving the screen cancels the
                    // build and the resets after it.
                    scope.launch {
                        // The selection, layout and page size are passed as they stood when the
                        // button was tapped.
                        val ok = BookBuilder.buildAndShare(
                            context, graph, selected, children, perPage, pageSize,
                        )
                        building = false
                        // A false result leaves an error message, which the line below shows in
                        // the error colour. A success clears it.
                        status = if (ok) null else "Something went wrong building the PDF"
                    }
                }
            },
        ) {
            Text(if (premium) "Build & share the PDF" else "Build the PDF — Forever feature")
        }
        status?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }

    // The dialog sits outside the Column, and its dismiss callback sets `paywall` back to null,
    // which hides it.
    paywall?.let { PaywallDialog(it, { paywall = null }) }
}
