/*
 * Builds the Fun tab, which has three sections: a coloring-page maker, a sticker shelf with a
 * weekly streak, and a button that opens a full-screen gallery show. Artworks, stickers and
 * premium status come from flows on the app graph and are collected as Compose state, so the
 * screen redraws whenever they change. Tapping an artwork card runs ColoringMachine.create in a
 * coroutine. Its result either fills lastPage, which shows a preview and a Print button, or sets
 * paywall text, which opens PaywallDialog. The working flag blocks further taps until the current
 * job ends.
 */
package io.evtetia.app.ui.funtab

import android.graphics.BitmapFactory
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.print.PrintHelper
import coil.compose.AsyncImage
import io.evtetia.app.AppGraph
import io.evtetia.app.ui.paywall.PaywallDialog
import io.evtetia.core.data.ArtworkEntity
import io.evtetia.core.ui.SectionHeader
import io.evtetia.engine.funkit.StickerRules
import kotlinx.coroutines.launch

@Composable
fun FunScreen() {
    val context = LocalContext.current
    // The graph supplies the repository and billing objects that every section below reads from.
    val graph = AppGraph.from(context)
    val scope = rememberCoroutineScope()

    // Both lists start empty until their flows emit, so the empty-studio message can flash briefly
    // on first draw.
    val artworks by graph.repository.artworks.collectAsState(initial = emptyList())
    val stickers by graph.repository.stickers.collectAsState(initial = emptyList())
    // No initial value is passed, which in Compose works only on a StateFlow; its current value is
    // read straight away.
    val premium by graph.billing.isPremium.collectAsState()

    // True while a coloring job runs; it disables card taps and shows the spinner.
    var working by remember { mutableStateOf(false) }
    // A non-null string both opens the paywall dialog and serves as the reason it shows.
    var paywall by remember { mutableStateOf<String?>(null) }
    var showSlideshow by remember { mutableStateOf(false) }
    // The artwork returned by the last successful coloring job; the print card appears only when
    // it has a coloring path.
    var lastPage by remember { mutableStateOf<ArtworkEntity?>(null) }

    // Recomputed from the creation times whenever the artworks list changes; it reads 0 until the
    // first calculation finishes.
    val streak by produceState(initialValue = 0, key1 = artworks) {
        value = StickerRules.currentStreakWeeks(artworks.map { it.createdAt })
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Fun", style = MaterialTheme.typography.headlineMedium)

        SectionHeader("Coloring Machine")
        Text(
            "Turn any masterpiece back into a coloring page. Draw, snap, print, color again!",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (artworks.isEmpty()) {
            Text("Add art in the Studio first.", style = MaterialTheme.typography.bodyMedium)
        } else {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                items(artworks, key = { it.id }) { artwork ->
                    Card(
                        modifier = Modifier
                            .width(180.dp)
                            .clickable(enabled = !working) {
                                // Set before launching, so a second tap during the same frame
                                // finds the card already disabled.
                                working = true
                                scope.launch {
                                    // Done shows the new page, Locked raises the paywall with a
                                    // fixed message, and Failure clears lastPage, which hides any
                                    // earlier print card.
                                    when (val out = ColoringMachine.create(context, graph.repository, artwork.id)) {
                                        is ColoringMachine.Result.Done -> lastPage = out.artwork
                                        is ColoringMachine.Result.Locked -> paywall = "Free covers three coloring pages a month. Forever colors without limits."
                                        is ColoringMachine.Result.Failure -> lastPage = null
                                    }
                                    // Runs after every branch, so the cards become tappable again
                                    // whatever the outcome.
                                    working = false
                                }
                            },
                    ) {
                        Column(modifier = Modifier.padding(8.dp)) {
                            // Comparing with true means only an actual true value counts as
                            // premium.
                            AttributedThumbnail(artwork = artwork, premium = premium == true)
                            // A null title falls back to "Untitled".
                            Text(artwork.title ?: "Untitled", style = MaterialTheme.typography.titleMedium)
                        }
                    }
                }
            }
        }
        if (working) CircularProgressIndicator()

        // Both lastPage and its coloringPath must be non-null; otherwise nothing is drawn here.
        lastPage?.coloringPath?.let { path ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    AsyncImage(
                        model = path,
                        contentDescription = "Coloring page",
                        modifier = Modifier.fillMaxWidth(),
                        contentScale = ContentScale.Fit,
                    )
                    Button(
                        onClick = {
                            // Prints the saved page scaled to fit; does nothing if the file can't be decoded.
                            val bitmap = BitmapFactory.decodeFile(path)
                            if (bitmap != null) {
                                PrintHelper(context).apply {
                                    scaleMode = PrintHelper.SCALE_MODE_FIT
                                }.printBitmap("CrayonKit coloring page", bitmap)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Print") }
                }
            }
        }

        SectionHeader("Sticker shelf")
        // The streak banner appears only from 2 weeks on, so a 1-week streak still shows the
        // encouragement line.
        Text(
            if (streak >= 2) "🔥 $streak-week art streak!"
            else "Make art every week to grow a streak.",
            style = MaterialTheme.typography.titleMedium,
        )
        // A set makes each sticker lookup a membership check. Earned keys that are not in
        // StickerRules.ALL are never shown.
        val earnedKeys = stickers.map { it.key }.toSet()
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The shelf lists every defined sticker in StickerRules.ALL order, earned or not, so
            // locked ones stay visible as goals.
            StickerRules.ALL.forEach { sticker ->
                val earned = sticker.key in earnedKeys
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Unearned stickers show a lock instead of their emoji, and their title is
                    // drawn in the dimmer variant color.
                    Text(
                        if (earned) sticker.emojiHint else "🔒",
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(
                        sticker.title,
                        color = if (earned) MaterialTheme.colorScheme.onBackground
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }

        SectionHeader("Gallery Show")
        Text(
            "Full-screen art opening for the whole family. Confetti included.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Disabled when there are no artworks, so the show cannot be opened from this button with
        // an empty list.
        OutlinedButton(
            onClick = { showSlideshow = true },
            enabled = artworks.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Gallery Show") }
    }

    // The dialogs sit outside the scrolling Column so they overlay the screen instead of scrolling
    // with it.
    if (showSlideshow) {
        GalleryShowDialog(artworks = artworks, onDismiss = { showSlideshow = false })
    }
    // Dismissing resets the reason to null, which removes the dialog.
    paywall?.let { PaywallDialog(reason = it, onDismiss = { paywall = null }) }
}
