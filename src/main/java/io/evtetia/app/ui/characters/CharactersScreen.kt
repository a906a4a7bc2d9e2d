/*
 * Shows a grid of every stored artwork, each with the hero linked to it, and opens an editor
 * dialog for the tapped one. Two repository flows, artworks and characters, are collected into
 * state. Each card finds its hero by matching the character's artworkId to the artwork's id.
 * Tapping a card stores that artwork in editing, and the dialog is composed over the screen while
 * editing is non-null. Dismissing the dialog clears editing.
 */
package io.evtetia.app.ui.characters

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import io.evtetia.app.AppGraph
import io.evtetia.core.data.ArtworkEntity
import io.evtetia.core.ui.EmptyState

/** Every artwork as a card, named after its hero when it has one; a tap opens the hero editor. */
@Composable
fun CharactersScreen() {
    val context = LocalContext.current
    val graph = AppGraph.from(context)
    // The list starts empty until the flow first emits, so the empty-state message can show for a
    // moment before the stored artworks arrive.
    val artworks by graph.repository.artworks.collectAsState(initial = emptyList())
    val characters by graph.repository.characters.collectAsState(initial = emptyList())
    // Plain remember, so an open editor is closed again after rotation or after leaving and
    // returning to the tab.
    var editing by remember { mutableStateOf<ArtworkEntity?>(null) }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Heroes", style = MaterialTheme.typography.headlineMedium)

        if (artworks.isEmpty()) {
            EmptyState("No art yet", "Snap a drawing in the Studio, then turn it into a hero!")
        } else {
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 150.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying by id lets each card keep its identity when artworks are added or
                // removed. find takes the first character whose artworkId matches, and an artwork
                // with none gets the "Tap to make a hero" hint.
                items(artworks, key = { it.id }) { a ->
                    val hero = characters.find { it.artworkId == a.id }
                    Card(Modifier.clickable { editing = a }) {
                        // Shows the cutout when one exists, else the original photo. The
                        // accessibility label prefers the hero's name, then the artwork title,
                        // then "Artwork".
                        AsyncImage(
                            model = a.cutoutPath ?: a.originalPath,
                            contentDescription = hero?.name ?: a.title ?: "Artwork",
                            modifier = Modifier.fillMaxWidth().padding(8.dp),
                            contentScale = ContentScale.Fit,
                        )
                        Column(Modifier.padding(start = 10.dp, end = 10.dp, bottom = 10.dp)) {
                            // Uses the same order as the image label but ends with "Untitled", and
                            // maxLines = 1 cuts long names to a single line.
                            Text(hero?.name ?: a.title ?: "Untitled", style = MaterialTheme.typography.titleMedium, maxLines = 1)
                            if (hero == null) {
                                Text(
                                    "Tap to make a hero",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // While editing holds an artwork, the dialog shows for it. onDismiss sets editing back to
    // null, which removes the dialog on the next recomposition.
    editing?.let { CharacterEditorDialog(artwork = it, onDismiss = { editing = null }) }
}
