/*
 * Draws a list of artworks into an in-memory PDF, saves it to the app cache and offers it through
 * the system share sheet. The single suspend call runs on the Default dispatcher and draws one
 * cover page. It then draws one content page per chunk of perPage artworks and switches to the
 * main thread only to build and launch the share intent. Pages are started and finished in strict
 * pairs through one shared page variable, and the failure path relies on that to close the
 * document. The Boolean result is true only when every step ran without throwing.
 */
package io.evtetia.app.ui.book

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import io.evtetia.app.AppGraph
import io.evtetia.app.ui.gallery.caption
import io.evtetia.core.data.ArtworkEntity
import io.evtetia.core.data.ChildEntity
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds a shareable art book as a PDF on-device: a cover page + a grid of cutouts per page,
 * each captioned. Options control paper size and how many artworks per page. Uses the framework
 * PdfDocument and shares via the system share sheet.
 */
object BookBuilder {

    /**
     * Sizes are PostScript points, the unit PdfDocument uses for page dimensions.
     */
    enum class PageSize(val width: Int, val height: Int) { A4(595, 842), LETTER(612, 792) }

    private val PAPER = Color.parseColor("#F3E9E2")
    private val INK = Color.parseColor("#1A1A1A")
    private val RED = Color.parseColor("#E4573D")

    /**
     * @param artworks already in the desired order
     * @param perPage artworks per page; 4 gives a 2x2 grid, 1 a single cell, anything else two stacked cells
     */
    suspend fun buildAndShare(
        context: Context,
        graph: AppGraph,
        artworks: List<ArtworkEntity>,
        children: List<ChildEntity>,
        perPage: Int,
        size: PageSize,
    ): Boolean = withContext(Dispatchers.Default) {
        val pdf = PdfDocument()
        // Declared outside runCatching so the onFailure block can reach whichever page was open
        // when something threw.
        lateinit var page: PdfDocument.Page
        runCatching {
            var pageNo = 1
            page = pdf.startPage(PdfDocument.PageInfo.Builder(size.width, size.height, pageNo).create())

            // ── Cover page.
            page.canvas.drawColor(PAPER)
            val titleP = Paint().apply { color = INK; textSize = 42f; textAlign = Paint.Align.CENTER; typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD) }
            val kickerP = Paint().apply { color = RED; textSize = 16f; textAlign = Paint.Align.CENTER; typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD) }
            // The child's name only goes on the cover when every artwork belongs to that child.
            val childName = children.firstOrNull { c -> artworks.all { it.childId == c.id } }?.name
            page.canvas.drawText("MUSEUM CATALOG", size.width / 2f, size.height * 0.42f, titleP)
            page.canvas.drawText(childName?.let { "The collected works of $it" } ?: "The collected works", size.width / 2f, size.height * 0.42f + 34f, kickerP)
            page.canvas.drawText("Curated with CrayonKit", size.width / 2f, size.height - 40f, Paint().apply { color = INK; textSize = 11f; textAlign = Paint.Align.CENTER })
            pdf.finishPage(page)

            // ── Content pages.
            val margin = 36f
            val gutter = 18f
            // perPage 4 gives 2 columns by 2 rows, 1 gives 1 by 1, and any other value gives 1
            // column by 2 rows, while chunks stay perPage long.
            val cols = if (perPage == 4) 2 else 1
            val rows = when (perPage) { 1 -> 1; else -> 2 }
            // Gutters sit only between cells, hence cols - 1 and rows - 1. For A4 with perPage 4,
            // cellW is (595 - 72 - 18) / 2 = 252.5 and cellH is (842 - 72 - 18) / 2 = 376.
            val cellW = (size.width - margin * 2 - gutter * (cols - 1)) / cols
            val cellH = (size.height - margin * 2 - gutter * (rows - 1)) / rows
            val captionP = Paint().apply { color = INK; textSize = 10f; textAlign = Paint.Align.CENTER }

            artworks.chunked(perPage).forEach { group ->
                pageNo += 1
                page = pdf.startPage(PdfDocument.PageInfo.Builder(size.width, size.height, pageNo).create())
                page.canvas.drawColor(PAPER)
                group.forEachIndexed { i, art ->
                    val col = i % cols
                    val row = i / cols
                    val left = margin + col * (cellW + gutter)
                    val top = margin + row * (cellH + gutter)
                    // Prefers the cutout and falls back to the original. A file that fails to
                    // decode leaves its cell blank with no caption, but its page is still
                    // produced.
                    val bmp = BitmapFactory.decodeFile(art.cutoutPath ?: art.originalPath)
                    if (bmp != null) {
                        // The bottom 26 points of the cell are reserved for the caption, which
                        // sits 6 points above the cell's lower edge.
                        val imgH = cellH - 26f
                        // Fit-inside scaling keeps the aspect ratio. A 1000x500 bitmap in a
                        // 252.5x376 cell has imgH 350, so scale is min(0.2525, 0.7) = 0.2525,
                        // giving 252.5x126.25 centred at dy = top + 111.875.
                        val scale = min(cellW / bmp.width, imgH / bmp.height)
                        val w = bmp.width * scale
                        val h = bmp.height * scale
                        val dx = left + (cellW - w) / 2f
                        val dy = top + (imgH - h) / 2f
                        page.canvas.drawBitmap(bmp, null, RectF(dx, dy, dx + w, dy + h), Paint(Paint.FILTER_BITMAP_FLAG))
                        // Recycled immediately after drawing, so at most one decoded bitmap is
                        // held at a time.
                        bmp.recycle()
                        val child = children.firstOrNull { it.id == art.childId }
                        // Title and caption text are joined with a dash, dropping whichever is
                        // null. The result is cut to 90 characters because drawText never wraps.
                        val cap = listOfNotNull(art.title, caption(art, child)).joinToString(" — ")
                        page.canvas.drawText(cap.take(90), left + cellW / 2f, top + cellH - 6f, captionP)
                    }
                }
                pdf.finishPage(page)
            }

            // The timestamp gives each export its own file name, and the exports folder is created
            // on first use.
            val file = File(File(context.cacheDir, "exports").apply { mkdirs() }, "crayonkit-art-book-${System.currentTimeMillis()}.pdf")
            FileOutputStream(file).use { pdf.writeTo(it) }
            pdf.close()

            // Only launching the chooser needs the main thread; drawing and file output stay on
            // Default.
            withContext(Dispatchers.Main) {
                // The file is shared as a content URI under AppGraph.FILE_AUTHORITY, and the
                // read-grant flag lets the chosen app open it.
                val uri = FileProvider.getUriForFile(context, AppGraph.FILE_AUTHORITY, file)
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "application/pdf"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                context.startActivity(Intent.createChooser(send, "Share the art book"))
            }
        }.onFailure {
            // close() refuses while a page is open, so a page that the failure left open is finished first.
            runCatching { pdf.finishPage(page) }
            // Releases the document whatever step failed.
            pdf.close()
        }.isSuccess
    }
}
