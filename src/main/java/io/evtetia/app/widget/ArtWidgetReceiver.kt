/*
 * Registers ArtWidget as the Glance widget that this broadcast receiver serves to the launcher
 * host.
 */
package io.evtetia.app.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class ArtWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = ArtWidget()
}
