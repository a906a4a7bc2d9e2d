/*
 * Before opening the camera, checks the free-tier artwork ceiling, then points the capture at a
 * fixed cache file shared through a FileProvider URI and starts the camera with it.
 */
package io.evtetia.app.ui.studio

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.FileProvider
import io.evtetia.app.AppGraph
import java.io.File

/** Camera launch — with a free-tier capture ceiling. */
internal class StudioCameraLaunch(
    private val graph: AppGraph,
    private val context: Context,
    private val takePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    private val premium: State<Boolean>,
    private val paywall: MutableState<String?>,
    private val cameraUri: MutableState<Uri?>,
) {
    suspend operator fun invoke() {
        // Non-premium users are blocked once 50 artworks exist; at 49 the camera still opens.
        if (!premium.value && graph.repository.artworkCount() >= 50) {
            paywall.value = "The free gallery holds 50 masterpieces."
            return
        }
        val dir = File(context.cacheDir, "camera").also { it.mkdirs() }
        // Every capture reuses this one file name, so each new shot overwrites the last.
        val file = File(dir, "studio.jpg")
        val uri = FileProvider.getUriForFile(context, AppGraph.FILE_AUTHORITY, file)
        // The URI is stored before launch so the result handler can find the photo.
        cameraUri.value = uri
        takePhoto.launch(uri)
    }
}
