/*
 * Opens the system photo picker limited to images, after the same 50-artwork free-tier check the
 * camera path uses; the picked URI comes back through the launcher's result callback.
 */
package io.evtetia.app.ui.studio

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import io.evtetia.app.AppGraph

/** Gallery-pick launch — with a free-tier capture ceiling. */
internal class StudioPickPhotoLaunch(
    private val graph: AppGraph,
    private val pickPhoto: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val premium: State<Boolean>,
    private val paywall: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // Returns before launching, so no picker appears while the paywall message is set.
        if (!premium.value && graph.repository.artworkCount() >= 50) {
            paywall.value = "The free gallery holds 50 masterpieces."
            return
        }
        pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
}
