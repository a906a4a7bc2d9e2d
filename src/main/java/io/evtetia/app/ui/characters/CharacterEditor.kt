/*
 * A dialog that creates or edits the character linked to one artwork. It loads any saved character
 * into local state, then lets the user type a name, toggle powers, write a story, record a short
 * voice note and play it back. From there it either saves everything through the repository or
 * shares a generated card. The recorder and player live in remembered state. stopRecording is
 * shared by the Stop button, Save, Cancel, the time-cap listener and disposal, so every exit path
 * releases the microphone.
 */
package io.evtetia.app.ui.characters

import android.Manifest
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import io.evtetia.app.AppGraph
import io.evtetia.core.data.ArtworkEntity
import io.evtetia.core.data.CharacterEntity
import io.evtetia.core.ui.PillChip
import java.io.File
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

/**
 * These labels become the stored powers, and loading splits the saved text on commas, so a label
 * containing a comma would not round-trip. Renaming a label also stops already saved selections
 * from matching its chip.
 */
private val POWER_CHIPS = listOf(
    "Super Speed",
    "Fire Breath",
    "Extra Sparkles",
    "Mega Strength",
    "Invisibility",
    "Rainbow Rays",
    "Super Kindness",
    "Time Freeze"
)

@Composable
fun CharacterEditorDialog(
    artwork: ArtworkEntity,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val graph = AppGraph.from(context)
    val scope = rememberCoroutineScope()
    val isPremium by graph.billing.isPremium.collectAsState()

    // Holds the loaded entity, or null for a new character. It is passed to saveCharacter and also
    // chooses the dialog title.
    var existing by remember { mutableStateOf<CharacterEntity?>(null) }
    var name by remember { mutableStateOf("") }
    var selectedPowers by remember { mutableStateOf(setOf<String>()) }
    var story by remember { mutableStateOf("") }
    // This is set as soon as recording starts, so it can point at a file that is still being
    // written until stopRecording runs.
    var voicePath by remember { mutableStateOf<String?>(null) }
    var recording by remember { mutableStateOf(false) }

    // The recorder is non-null only while a recording is in progress. The player holds the most
    // recent playback, kept so it can be released later.
    var recorder by remember { mutableStateOf<MediaRecorder?>(null) }
    var player by remember { mutableStateOf<MediaPlayer?>(null) }
    var status by remember { mutableStateOf<String?>(null) }

    // Releases the recorder and clears the state even if stop() throws, as it can when called right
    // after start() or after the recorder has already stopped at its time cap. With no recorder it
    // only resets the flags.
    fun stopRecording() {
        runCatching { recorder?.stop() }
        recorder?.release()
        recorder = null
        recording = false
    }

    // Keyed on the artwork id, so showing the dialog for another artwork reloads. When no
    // character exists, the fields keep their empty defaults.
    LaunchedEffect(artwork.id) {
        val loaded = graph.repository.characterFor(artwork.id)
        if (loaded != null) {
            existing = loaded
            name = loaded.name
            // Blank pieces are dropped. For example, "Fire Breath,,Invisibility" becomes the set
            // {Fire Breath, Invisibility}.
            selectedPowers = loaded.powersCsv.split(",").filter { it.isNotBlank() }.toSet()
            story = loaded.story ?: ""
            voicePath = loaded.voicePath
        }
    }

    // Each granted request asks for a fresh path from newVoicePath. Re-recording therefore moves
    // voicePath to the new path and drops the previous one from this dialog.
    val micPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            val path = graph.images.newVoicePath()
            // API 31 and later use the context-taking constructor; older versions fall back to the
            // deprecated no-argument one.
            val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION") MediaRecorder()
            }
            try {
                // MediaRecorder needs this order: audio source, then output format, then encoder
                // and output file, all before prepare. Reordering these calls makes the setters
                // fail.
                mr.setAudioSource(MediaRecorder.AudioSource.MIC)
                mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                mr.setMaxDuration(15_000) // 15-second cap
                mr.setOutputFile(path)
                // When the 15,000 ms cap is reached, the recorder reports it here and the
                // recording is finalised as if Stop had been tapped.
                mr.setOnInfoListener { _, what, _ ->
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        stopRecording()
                        voicePath = path
                    }
                }
                mr.prepare()
                mr.start()
                // State is set only after start succeeds. If any step throws, the catch releases
                // the recorder, leaves recording false, and voicePath keeps its earlier value.
                recorder = mr
                recording = true
                voicePath = path
                status = "Recording — up to 15 seconds"
            } catch (_: Throwable) {
                mr.release()
                status = "Could not start recording"
            }
        } else {
            // When permission is denied, only the status message changes; any earlier voice note
            // is kept.
            status = "Microphone permission is needed only for voice notes"
        }
    }

    // Never leave the mic hot if the dialog is torn down mid-recording.
    DisposableEffect(Unit) {
        // Runs when the dialog leaves composition, including dismissal from outside its buttons,
        // so a recording in progress is stopped and any player is released.
        onDispose {
            stopRecording()
            player?.release()
        }
    }

    // Both Save and the badge button stay disabled until the name has a non-blank character.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                enabled = name.isNotBlank(),
                onClick = {
                    stopRecording()
                    scope.launch {
                        // stopRecording ran just before this, so the voice file is finished before
                        // its path is saved. The dialog closes only after saveCharacter returns.
                        // An empty story is passed as an empty string, not null.
                        graph.repository.saveCharacter(
                            artworkId = artwork.id,
                            name = name,
                            powers = selectedPowers.toList(),
                            story = story,
                            voiceFilePath = voicePath,
                            existing = existing
                        )
                        onDismiss()
                    }
                }
            ) { Text("Save hero") }
        },
        dismissButton = {
            TextButton(onClick = {
                stopRecording()
                onDismiss()
            }) { Text("Cancel") }
        },
        title = { Text(if (existing == null) "A hero is born!" else "Edit hero") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Every keystroke updates name, which re-enables or disables Save and badge
                // generation on the next composition.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("What's their name?") },
                    modifier = Modifier.fillMaxWidth()
                )

                Text("Powers", style = MaterialTheme.typography.titleMedium)
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Eight labels chunked by two give four rows of two. An odd count would leave
                    // one chip alone in the last row.
                    POWER_CHIPS.chunked(2).forEach { pair ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            pair.forEach { chip ->
                                PillChip(
                                    label = chip,
                                    selected = chip in selectedPowers,
                                    onClick = {
                                        selectedPowers = if (chip in selectedPowers) {
                                            // Each toggle builds a new set instead of changing the
                                            // old one, so assigning it to the state triggers
                                            // recomposition.
                                            selectedPowers - chip
                                        } else {
                                            selectedPowers + chip
                                        }
                                    }
                                )
                            }
                        }
                    }
                }

                OutlinedTextField(
                    value = story,
                    onValueChange = { story = it },
                    label = { Text("Hero story (optional)") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2
                )

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // While recording, a Stop button replaces the record button, so a second
                    // recording cannot be started on top of the first.
                    if (!recording) {
                        OutlinedButton(onClick = {
                            micPermission.launch(Manifest.permission.RECORD_AUDIO)
                        }) { Text(if (voicePath == null) "Record voice (15s)" else "Re-record") }
                    } else {
                        Button(onClick = { stopRecording() }) { Text("Stop") }
                    }

                    // Play appears only when nothing is recording and voicePath names a file that
                    // exists on disk. A recording that never produced a file shows no Play button.
                    val pathToPlay = voicePath.takeIf { !recording && File(it ?: "").exists() }
                    if (pathToPlay != null) {
                        OutlinedButton(onClick = {
                            runCatching {
                                // Any earlier player is released before a new one takes its place,
                                // so repeated taps do not keep several players alive. Failures in
                                // setDataSource or prepare are swallowed; the failed player is still
                                // kept, so the next tap or closing the dialog releases it.
                                player?.release()
                                MediaPlayer().also { player = it }.apply {
                                    setDataSource(pathToPlay)
                                    prepare()
                                    start()
                                }
                            }
                        }) { Text("Play") }
                    }
                }

                // This text is fixed; it is shown no matter what the save or share steps do.
                Text(
                    "Voice notes stay on this phone. They are never shared or uploaded.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                // Shows only the most recent recording message; each new attempt overwrites it.
                status?.let {
                    Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }

                // The badge is made from the current artwork, name and powers rather than the
                // saved character, so unsaved edits appear on it.
                OutlinedButton(
                    enabled = name.isNotBlank(),
                    onClick = {
                        scope.launch {
                            // Uses the current premium state collected from billing (a free user's
                            // card is watermarked), with the name and powers as they are now, even
                            // before saving.
                            CardComposer.shareCard(
                                context,
                                graph,
                                artwork,
                                name,
                                selectedPowers.toList(),
                                watermark = !isPremium
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Generate identity badge (on-device)") }
            }
        }
    )
}
