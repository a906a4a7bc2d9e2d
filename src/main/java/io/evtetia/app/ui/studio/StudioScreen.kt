/*
 * Runs the capture flow: choose or add an artist, get a photo from the camera or the picker,
 * preview the analysed drawing with its palette and a title field, then save it. State lives in
 * holders created here and passed by reference to the action helpers, which read and write those
 * same holders. Each button starts its action as a coroutine in the screen's scope. Once a bitmap
 * is loaded, handleBitmap runs the capture pipeline and fills analysis, and that makes the preview
 * and the Save button appear.
 */
package io.evtetia.app.ui.studio

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import io.evtetia.app.AppGraph
import io.evtetia.app.ui.common.ConfettiBurst
import io.evtetia.app.ui.paywall.PaywallDialog
import io.evtetia.core.ui.PillChip
import io.evtetia.core.ui.SectionHeader
import io.evtetia.engine.capture.CaptureAnalysis
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Pick an artist, capture a drawing, check its cutout and palette, then save it to the gallery. */
@Composable
fun StudioScreen() {
    val context = LocalContext.current
    val graph = AppGraph.from(context)
    val scope = rememberCoroutineScope()
    val children by graph.repository.children.collectAsState(initial = emptyList())
    // Kept as a State instead of being unwrapped with by, so the actions receive the holder and
    // read the value when they run.
    val premium = graph.billing.isPremium.collectAsState()

    // Holds a paywall reason. A non-null value shows PaywallDialog at the end of the screen, and
    // dismissing the dialog resets it to null.
    val paywall = remember { mutableStateOf<String?>(null) }
    val newChildName = remember { mutableStateOf("") }
    // Saveable: the camera app may outlive this activity, and its result only reports a Boolean.
    val selectedChildId = rememberSaveable { mutableStateOf(0L) }
    // Stays null until a camera launch stores a target uri. The TakePicture callback does nothing
    // while it is null.
    val cameraUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    // The holders from here down use plain remember, so after recreation the preview, the title
    // and any status message start empty again.
    val processing = remember { mutableStateOf(false) }
    val analysis = remember { mutableStateOf<CaptureAnalysis?>(null) }
    val title = remember { mutableStateOf("") }
    // Passed to the actions and fed to ConfettiBurst at the bottom. A new non-zero value asks for
    // a new burst, and 0 is the state before any burst.
    val confetti = remember { mutableLongStateOf(0L) }
    val status = remember { mutableStateOf<String?>(null) }

    // Falls back to the first child when nothing (or a deleted child) is selected.
    LaunchedEffect(children) {
        // Runs each time the children list changes. With children A (id 5) and B (id 9) and a
        // selection of 0, id 5 gets selected. An empty list leaves the selection unchanged.
        if (children.none { it.id == selectedChildId.value }) {
            children.firstOrNull()?.let { selectedChildId.value = it.id }
        }
    }
    // Enables Take photo, Pick photo and Save only when a listed artist is selected. This also
    // covers the first frame, before the effect above has run.
    val childSelected = children.any { it.id == selectedChildId.value }

    // loadBitmap throws when the photo can't be read; report it instead of crashing.
    fun loadPhoto(load: suspend () -> Unit) {
        // Runs in the screen's remembered scope, so the load is cancelled if the screen leaves
        // composition. Any exception from load, not only a decode failure, produces the same
        // status message.
        scope.launch {
            try { load() } catch (e: Exception) { status.value = "Couldn't open that photo." }
        }
    }
    // The Boolean says whether the camera wrote the file at cameraUri. A cancelled shot reports
    // false and changes nothing.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = cameraUri.value
        if (ok && uri != null) {
            loadPhoto { studioTakePhotoProcessing(context, uri, scope, processing, graph, analysis, confetti, status) }
        }
    }
    // PickVisualMedia returns null when the user backs out, and nothing happens then. The
    // processing object is built and invoked inside loadPhoto, so any exception it raises gets the
    // same status message.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            loadPhoto { StudioPickPhotoProcessing(context, uri, scope, processing, graph, analysis, confetti, status)() }
        }
    }

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Studio", style = MaterialTheme.typography.headlineMedium)

            SectionHeader("Who made it?")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                children.forEach { child ->
                    PillChip(child.name, selectedChildId.value == child.id, { selectedChildId.value = child.id })
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = newChildName.value,
                    onValueChange = { newChildName.value = it },
                    label = { Text("Artist name") },
                    modifier = Modifier.weight(1f),
                )
                // Enabled only for a non-blank name. The action also receives the premium and
                // paywall holders, so adding an artist can open the paywall instead.
                OutlinedButton(
                    onClick = {
                        scope.launch { StudioAddChildAction(graph, premium, paywall, newChildName, selectedChildId)() }
                    },
                    enabled = newChildName.value.isNotBlank(),
                ) { Text("Add artist") }
            }

            SectionHeader("New masterpiece")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The camera action is given cameraUri to store the target file in, and the
                // TakePicture callback above reads that uri back.
                Button(
                    onClick = {
                        scope.launch { StudioCameraLaunch(graph, context, takePhoto, premium, paywall, cameraUri)() }
                    },
                    enabled = childSelected,
                    modifier = Modifier.weight(1f),
                ) { Text("Take photo") }
                OutlinedButton(
                    onClick = { scope.launch { StudioPickPhotoLaunch(graph, pickPhoto, premium, paywall)() } },
                    enabled = childSelected,
                    modifier = Modifier.weight(1f),
                ) { Text("Pick photo") }
            }
            // processing is true only while handleBitmap's pipeline runs. On the camera path,
            // loadBitmap decodes the image before the spinner appears.
            if (processing.value) CircularProgressIndicator()

            // The preview appears only once analysis is set. The ImageBitmap is remembered per
            // analysis, so it is converted once per result. It shows the cutout when there is one,
            // else the original.
            analysis.value?.let { a ->
                val picture = remember(a) { (a.cutout ?: a.original).asImageBitmap() }
                Image(
                    picture,
                    contentDescription = "Your drawing",
                    modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp),
                    contentScale = ContentScale.Fit,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Draws one 28dp swatch per palette entry, each an ARGB Int passed straight to
                    // Color.
                    a.palette.forEach { argb ->
                        Box(Modifier.size(28.dp).clip(MaterialTheme.shapes.small).background(Color(argb)))
                    }
                }
                // needsRecrop adds only this hint. Save stays enabled, so a drawing that was not
                // found can still be saved.
                if (a.needsRecrop) {
                    Text(
                        "Try a tighter crop — we couldn't find the drawing.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                OutlinedTextField(
                    value = title.value,
                    onValueChange = { title.value = it },
                    label = { Text("Title") },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The selected id is passed as its value at tap time, with the shown analysis a.
                // The title, analysis, confetti and status holders are passed so the action can
                // update them.
                Button(
                    onClick = {
                        scope.launch {
                            StudioSaveArtworkAction(graph, selectedChildId.value, a, title, analysis, confetti, status)()
                        }
                    },
                    enabled = childSelected,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Save") }
            }
            // Load, analysis and save all share status, so it shows whichever message was written
            // last. A successful analysis clears it.
            status.value?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
        }
        // Declared after the Column in the Box, so the confetti draws over the scrolling content.
        ConfettiBurst(confetti.longValue)
    }

    // Composed outside the Box and only while a reason is set.
    paywall.value?.let { PaywallDialog(reason = it, onDismiss = { paywall.value = null }) }
}

/** Decodes a captured or picked image into a software ARGB_8888 bitmap; throws if it can't. */
internal suspend fun loadBitmap(context: Context, uri: Uri): Bitmap = withContext(Dispatchers.IO) {
    val options = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }
    // openInputStream can return null, and decodeStream returns null for data it can't decode.
    // Either way the elvis throws IOException, which loadPhoto turns into a status message. use
    // closes the stream even if decoding throws.
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        ?: throw IOException("Couldn't decode $uri")
}

/** Analyses the bitmap in [scope], showing progress while the capture pipeline runs. */
internal fun handleBitmap(
    scope: CoroutineScope, processing: MutableState<Boolean>, graph: AppGraph,
    analysis: MutableState<CaptureAnalysis?>, confetti: MutableLongState,
    status: MutableState<String?>, bitmap: Bitmap,
) {
    // Launched in scope rather than run inline, so this returns before the analysis finishes.
    // processing is reset in finally, so the spinner clears on both success and error. A failure
    // leaves any earlier analysis on screen.
    scope.launch {
        processing.value = true
        try {
            analysis.value = graph.capturePipeline.process(bitmap)
            status.value = null
        } catch (e: Exception) {
            status.value = "Couldn't analyse that photo. Try again."
        } finally {
            processing.value = false
        }
    }
}
