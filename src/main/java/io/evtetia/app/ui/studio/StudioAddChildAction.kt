/*
 * Adds a child profile from the typed name unless a non-premium user already has one; in that case
 * it sets a paywall message and adds nothing.
 */
package io.evtetia.app.ui.studio

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import io.evtetia.app.AppGraph

/** Add-child action — with a free-tier profile ceiling. */
internal class StudioAddChildAction(
    private val graph: AppGraph,
    private val premium: State<Boolean>,
    private val paywall: MutableState<String?>,
    private val newChildName: MutableState<String>,
    private val selectedChildId: MutableState<Long>,
) {
    suspend operator fun invoke() {
        if (!premium.value && graph.repository.childCount() >= 1) {
            paywall.value = "Free covers one artist. Forever covers the whole crew."
            return
        }
        // The new row's id becomes the selection, and the name field is cleared only after the add
        // returns.
        selectedChildId.value = graph.repository.addChild(newChildName.value, null)
        newChildName.value = ""
    }
}
