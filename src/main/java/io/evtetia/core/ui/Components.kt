/*
 * Small shared composables: a selectable pill for choices, a section heading and an empty-state
 * block. Each takes its colours and type from MaterialTheme, so all three follow the app theme.
 * None keeps state of its own. PillChip reports taps through onClick and leaves the selected flag
 * to the caller.
 */
package io.evtetia.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** A selectable pill; selected is filled with the primary colour and reported to accessibility. */
@Composable
fun PillChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    // Modifier order matters here. clip comes before background, so the fill has rounded corners.
    // selectable comes before padding, so the whole pill, padding included, takes taps.
    Text(
        label,
        modifier = Modifier
            .clip(MaterialTheme.shapes.small)
            .background(if (selected) colors.primary else colors.surfaceVariant)
            .selectable(selected = selected, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        color = if (selected) colors.onPrimary else colors.onSurface,
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * A primary-coloured heading with 8dp of space above it, which separates it from the group before.
 */
@Composable
fun SectionHeader(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 8.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleLarge,
    )
}

@Composable
fun EmptyState(title: String, message: String) {
    // Centres the title and message horizontally with wide vertical padding. It fills the width
    // but not the height, so it sits near the top of its parent.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 48.dp, horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
        Text(
            message,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
        )
    }
}
