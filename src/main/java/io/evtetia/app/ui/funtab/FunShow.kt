/*
 * Two display pieces for artworks: a thumbnail that adds an attribution line for non-premium
 * users, and a full-screen slideshow dialog. The slideshow runs on one counter that a
 * LaunchedEffect raises every four seconds. That same counter picks the artwork and triggers the
 * confetti, so the picture and the burst change together. The effect lives only while
 * GalleryShowDialog is composed, so the loop stops once the caller removes it after onDismiss.
 */
package io.evtetia.app.ui.funtab

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import io.evtetia.app.ui.common.ConfettiBurst
import io.evtetia.core.data.ArtworkEntity
import kotlinx.coroutines.delay

/** The artwork's picture; a free user's carries the attribution the Hero Card footer stamps. */
@Composable
fun AttributedThumbnail(artwork: ArtworkEntity, premium: Boolean) {
    Column {
        // A fixed 120dp height with Fit, so tall and wide pictures both fit inside the box without
        // cropping.
        AsyncImage(
            model = artwork.cutoutPath ?: artwork.originalPath,
            contentDescription = artwork.title ?: "Artwork",
            modifier = Modifier.fillMaxWidth().height(120.dp),
            contentScale = ContentScale.Fit,
        )
        // Only free users get the extra text row, so their thumbnail is taller than a premium
        // user's.
        if (!premium) {
            Text(
                "Made with CrayonKit \u2014 heroart.example",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Full-screen slideshow: a new artwork and confetti burst every few seconds, until closed. */
@Composable
fun GalleryShowDialog(artworks: List<ArtworkEntity>, onDismiss: () -> Unit) {
    // Counts slides shown; the artwork is picked modulo the list size, so the show wraps around.
    var slide by remember { mutableIntStateOf(0) }
    // Keyed on Unit, so it starts once per dialog and is not restarted on recomposition. A change
    // to artworks does not reset the count.
    LaunchedEffect(Unit) {
        while (true) {
            // Each pass waits 4,000 ms and then advances, so slide 0 shows for the first four
            // seconds, slide 1 for the next four, and so on.
            delay(4_000)
            slide++
        }
    }
    // usePlatformDefaultWidth = false lets the Surface fill the whole screen instead of the
    // platform's default dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Box(Modifier.fillMaxSize()) {
                // An empty list shows only the confetti and the Close button. The check also keeps
                // the next line from taking a modulo by zero.
                if (artworks.isNotEmpty()) {
                    // With 3 artworks, slides 0 to 5 show items 0, 1, 2, 0, 1, 2. If the list
                    // shrinks while the dialog is open, the modulo still keeps the index in range.
                    val artwork = artworks[slide % artworks.size]
                    Column(
                        Modifier.fillMaxSize().padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        AsyncImage(
                            model = artwork.cutoutPath ?: artwork.originalPath,
                            contentDescription = artwork.title ?: "Artwork",
                            modifier = Modifier.fillMaxWidth().weight(1f),
                            contentScale = ContentScale.Fit,
                        )
                        Text(artwork.title ?: "Untitled", style = MaterialTheme.typography.headlineMedium)
                    }
                }
                // A new non-zero trigger per slide plays a new burst.
                ConfettiBurst(trigger = slide + 1L)
                // Declared last in the Box, so it draws above the picture and the confetti and
                // stays tappable.
                Button(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd).padding(16.dp)) {
                    Text("Close")
                }
            }
        }
    }
}
