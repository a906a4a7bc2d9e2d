/*
 * Draws the home-screen widget. It fetches artwork metadata from the app repository, decodes the
 * image file, then builds a Glance layout that shows either the picture or a prompt. Data is read
 * once per provideGlance call, before provideContent, so the widget shows a newer picture only
 * when Glance reruns it, as WidgetRefreshWorker triggers through updateAll.
 */
package io.evtetia.app.widget

import android.content.Context
import android.graphics.BitmapFactory

import androidx.compose.ui.unit.dp
import androidx.glance.Image
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.action.actionParametersOf
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Box
import androidx.glance.layout.ContentScale
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

import io.evtetia.app.AppGraph
import io.evtetia.app.MainActivity
import io.evtetia.core.ui.CrayonColors

/**
 * Home-screen widget showing the repository's widget artwork.
 * Tapping opens MainActivity. We render the cutout image (or original fallback);
 * when no image can be loaded, a prompt text is shown instead.
 */
class ArtWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Any failure from the graph or the repository is turned into null, so the widget falls
        // back to the prompt instead of crashing.
        val art = runCatching {
            AppGraph.from(context).repository.widgetArtwork()
        }.getOrNull()
        val bitmap = art?.let {
            runCatching {
                // Prefers the cutout path and uses the original only when cutoutPath is null; a
                // missing or undecodable file also ends as null and shows the prompt.
                BitmapFactory.decodeFile(it.cutoutPath ?: it.originalPath)
            }.getOrNull()
        }

        provideContent {
            Box(
                modifier = GlanceModifier
                    .fillMaxSize()
                    .background(ColorProvider(CrayonColors.Paper))
                    .clickable(actionStartActivity(MainActivity::class.java, actionParametersOf()))
                    .padding(8.dp),
            ) {
                if (bitmap != null) {
                    // Uses a fixed caption when the artwork has no title; the caption serves only
                    // as the image's accessibility description.
                    val caption = art?.title ?: "Masterpiece"
                    Image(
                        provider = ImageProvider(bitmap),
                        contentDescription = caption,
                        modifier = GlanceModifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    Text(
                        text = "Snap a masterpiece in CrayonKit!",
                        style = TextStyle(color = ColorProvider(CrayonColors.Ink)),
                    )
                }
            }
        }
    }
}
