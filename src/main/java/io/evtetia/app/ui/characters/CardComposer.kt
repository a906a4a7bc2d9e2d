package io.evtetia.app.ui.characters

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import androidx.core.content.FileProvider
import io.evtetia.app.AppGraph
import io.evtetia.core.data.ArtworkEntity
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Composes a Hero Card: artwork cutout + name + power badges, rendered onto a 1080×1920
 * canvas and shared via the OS share sheet. When [watermark] is set, a branded footer
 * is drawn instead of the plain label.
 */
object CardComposer {
    private const val W = 1080
    private const val H = 1920

    // Card palette, as raw ARGB ints.
    private val PAPER = Color.parseColor("#F3E9E2")
    private val INK = Color.parseColor("#1A1A1A")
    private val RED = Color.parseColor("#E4573D")
    private val SUNSHINE = Color.parseColor("#F9C846")

    suspend fun shareCard(
        context: Context,
        graph: AppGraph,
        artwork: ArtworkEntity,
        name: String,
        powers: List<String>,
        watermark: Boolean,
    ) = withContext(Dispatchers.Default) {
        // Prefers the cutout and falls back to the original image; if decoding fails, nothing is
        // drawn or shared and the call returns silently.
        val art = BitmapFactory.decodeFile(artwork.cutoutPath ?: artwork.originalPath) ?: return@withContext
        // Entries that aren't integers are dropped; an empty result falls back to RED, so the
        // badge colour index `i % palette.size` never divides by zero.
        val palette = artwork.paletteCsv.split(",").mapNotNull { it.toIntOrNull() }.ifEmpty { listOf(RED) }

        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        // Background
        canvas.drawColor(PAPER)

        // Header band with its title
        val plateRect = RectF(48f, 48f, (W - 48).toFloat(), 300f)
        val platePaint = Paint().apply { color = SUNSHINE }
        canvas.drawRoundRect(plateRect, 40f, 40f, platePaint)
        val headerPaint = Paint().apply {
            color = INK
            textSize = 92f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText("HERO CARD", W / 2f, 190f, headerPaint)

        // Artwork, scaled to fit and centered in the area below the band.
        val maxArtW = (W - 200).toFloat()
        val maxArtH = 860f
        // The smaller ratio keeps the aspect ratio and may upscale small art. For a 1600×1200
        // image, scale = min(880/1600, 860/1200) = 0.55, drawing 880×660 with top = 380 + 100 =
        // 480.
        val scale = minOf(maxArtW / art.width, maxArtH / art.height)
        val dw = art.width * scale
        val dh = art.height * scale
        val left = (W - dw) / 2f
        val top = 380f + (maxArtH - dh) / 2f
        canvas.drawBitmap(art, null, RectF(left, top, left + dw, top + dh), Paint(Paint.FILTER_BITMAP_FLAG))

        // Name — large, heavy, centered, below the art
        val namePaint = Paint().apply {
            color = INK
            textSize = 110f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText(name.take(18), W / 2f, 1400f, namePaint)

        // Power badges — up to four stacked pill chips below the name, cycling through the palette
        val badgePaint = Paint()
        val badgeText = Paint().apply {
            color = Color.WHITE
            textSize = 46f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        var badgeY = 1480f
        // Each chip is 88px tall with a 20px gap, so rows step by 108px.
        powers.take(4).forEachIndexed { i, power ->
            badgePaint.color = palette[i % palette.size]
            // Adds 45px of padding on each side of the measured text.
            val tw = badgeText.measureText(power) + 90f
            val bx = (W - tw) / 2f
            canvas.drawRoundRect(RectF(bx, badgeY, bx + tw, badgeY + 88f), 44f, 44f, badgePaint)
            canvas.drawText(power, W / 2f, badgeY + 60f, badgeText)
            badgeY += 108f
        }

        // Footer: branded watermark or plain label.
        val wm = Paint().apply {
            color = if (watermark) RED else INK
            textSize = 40f
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText(
            if (watermark) "Made with CrayonKit \u2014 heroart.example" else "CrayonKit",
            W / 2f, H - 70f, wm,
        )

        // Write to cache and hand off to the OS share sheet.
        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        // A timestamped name gives every share its own file instead of overwriting an earlier
        // export.
        val file = File(dir, "hero-${System.currentTimeMillis()}.png")
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        bmp.recycle()

        withContext(Dispatchers.Main) {
            // The authority must match the FileProvider declared in the manifest. The read grant
            // lets the receiving app open this content URI.
            val uri = FileProvider.getUriForFile(context, AppGraph.FILE_AUTHORITY, file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(intent, "Share $name"))
        }
    }
}
