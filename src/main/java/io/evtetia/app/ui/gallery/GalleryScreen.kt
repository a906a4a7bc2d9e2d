/*
 * Shows the stored artworks in an adaptive grid of cards and lets the user narrow them by child
 * and by a title search. The repository's children and artworks flows are collected as Compose
 * state. The child filter, query text and pending deletion are held with remember, and the visible
 * list is recomputed from them on every recomposition. Favorite toggles and deletions run on the
 * composition's coroutine scope, and a deletion only happens after the confirmation dialog.
 * caption builds each card's subtitle from the child's name, the child's age when the artwork was
 * made, and the month and year.
 */
package io.evtetia.app.ui.gallery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import io.evtetia.app.AppGraph
import io.evtetia.core.data.ArtworkEntity
import io.evtetia.core.data.ChildEntity
import io.evtetia.core.ui.EmptyState
import io.evtetia.core.ui.PillChip
import java.time.Instant
import java.time.Period
import java.time.ZoneId
import kotlinx.coroutines.launch

/** Artworks filterable by child and title, shown as cards with favorite and delete actions. */
@Composable
fun GalleryScreen() {
    val context = LocalContext.current
    val graph = AppGraph.from(context)
    val scope = rememberCoroutineScope()

    // Both collections start as empty lists, so the empty state shows until the repository emits
    // its first values.
    val children by graph.repository.children.collectAsState(initial = emptyList())
    val artworks by graph.repository.artworks.collectAsState(initial = emptyList())
    var filterChild by remember { mutableStateOf<Long?>(null) }
    var query by remember { mutableStateOf("") }
    var toDelete by remember { mutableStateOf<ArtworkEntity?>(null) }

    // An unset filter lets every item through. A null title counts as empty, so untitled artworks
    // are dropped by any non-blank search. The query is trimmed only for matching.
    val shown = artworks
        .filter { filterChild == null || it.childId == filterChild }
        .filter { query.isBlank() || (it.title ?: "").contains(query.trim(), ignoreCase = true) }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Gallery", style = MaterialTheme.typography.headlineMedium)

        // The chip row appears only when there are two or more children. "Everyone" resets
        // filterChild to null.
        if (children.size > 1) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                PillChip("Everyone", filterChild == null, { filterChild = null })
                children.forEach { c ->
                    PillChip(c.name, filterChild == c.id, { filterChild = c.id })
                }
            }
        }

        OutlinedTextField(
            value = query, onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Search titles") },
        )

        // The same message shows whether nothing is stored or the filters exclude every artwork.
        if (shown.isEmpty()) {
            EmptyState("No masterpieces yet", "Head to the Studio and snap the first one!")
        } else {
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 150.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying by artwork id keeps each card's identity stable when the list is filtered
                // or reordered.
                items(shown, key = { it.id }) { a ->
                    val child = children.find { it.id == a.childId }
                    ArtworkCard(
                        artwork = a, child = child,
                        onFavorite = { scope.launch { graph.repository.toggleFavorite(a) } },
                        onDelete = { toDelete = a },
                    )
                }
            }
        }
    }

    // The dialog shows while toDelete is non-null. Dismiss and Cancel clear it without deleting.
    // Confirm clears it only after deleteArtwork returns, so the dialog stays up while the
    // deletion runs.
    toDelete?.let { a ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            title = { Text("Delete this artwork?") },
            text = { Text("This permanently removes the photo and cutout from this device.") },
            confirmButton = {
                Button(onClick = { scope.launch { graph.repository.deleteArtwork(a); toDelete = null } }) {
                    Text("Delete")
                }
            },
            dismissButton = { TextButton(onClick = { toDelete = null }) { Text("Cancel") } },
        )
    }
}

/**
 * Stateless card that draws one artwork and hands its taps to the caller. The heart icon and its
 * description follow artwork.favorite, and any change comes back through the repository flow.
 */
@Composable
private fun ArtworkCard(
    artwork: ArtworkEntity,
    child: ChildEntity?,
    onFavorite: () -> Unit,
    onDelete: () -> Unit,
) {
    Card {
        Column {
            // Prefer the cutout, fall back to the original photo.
            AsyncImage(
                model = artwork.cutoutPath ?: artwork.originalPath,
                contentDescription = artwork.title ?: "Artwork",
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                contentScale = ContentScale.Fit,
            )
            Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the title and caption the width left over after the two icon
                // buttons.
                Column(Modifier.weight(1f)) {
                    Text(artwork.title ?: "Untitled", style = MaterialTheme.typography.titleMedium, maxLines = 1)
                    Text(
                        caption(artwork, child),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                IconButton(onClick = onFavorite) {
                    Icon(
                        if (artwork.favorite) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                        contentDescription = if (artwork.favorite) "Unfavorite" else "Favorite",
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
                IconButton(onClick = onDelete) {
                    Icon(Icons.Filled.Delete, contentDescription = "Delete")
                }
            }
        }
    }
}

fun caption(artwork: ArtworkEntity, child: ChildEntity?): String {
    // createdAt is epoch milliseconds, turned into a calendar date in the device's time zone.
    val date = Instant.ofEpochMilli(artwork.createdAt).atZone(ZoneId.systemDefault()).toLocalDate()
    val age = child?.birthDateMs?.let { birth ->
        val b = Instant.ofEpochMilli(birth).atZone(ZoneId.systemDefault()).toLocalDate()
        // Whole years from birth to creation. A birth date 5 years and 10 months before creation
        // gives 5. Results outside 0..25 yield null, so a birth date after the creation date shows
        // no age.
        Period.between(b, date).years.takeIf { it in 0..25 }
    }
    // listOfNotNull drops a missing or blank name and a null age, while the month and year are
    // always present. The enum name MARCH becomes "March", giving for example "age 5 · March"
    // followed by the year when no name is set.
    return listOfNotNull(
        child?.name?.takeIf { it.isNotBlank() },
        age?.let { "age $it" },
        date.month.name.lowercase().replaceFirstChar { it.uppercase() } + " " + date.year,
    ).joinToString(" · ")
}
