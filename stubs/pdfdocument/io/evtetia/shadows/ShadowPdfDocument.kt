// Stand-in for the phone's android.graphics.pdf.PdfDocument, whose PDF writing is native and which
// Robolectric leaves out. A Robolectric shadow, named in robolectric.properties so every run has it:
// each page's canvas draws into a bitmap of the page's size (one pixel a point), and writeTo writes
// a PDF with one page per finished page, in order, showing that bitmap as a Flate-compressed image.
package io.evtetia.shadows

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<Bitmap>()
    private var current: Bitmap? = null

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        // Drawing lands in a bitmap at one pixel per point, so the written PDF holds a raster
        // image, whereas the platform PdfDocument records canvas drawing as vector content.
        val bitmap = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        // No check for an unfinished page or a closed document: the platform startPage throws
        // IllegalStateException in both cases.
        current = bitmap
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            from(Canvas::class.java, Canvas(bitmap)),
            from(PdfDocument.PageInfo::class.java, info),
        )
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        // The page argument is ignored and the last started bitmap is added. The platform class
        // throws IllegalStateException when the page is not the current one.
        pages += current!!
        current = null
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun write(text: String) = pdf.write(text.toByteArray(Charsets.US_ASCII))
        fun obj(dictionary: String, stream: ByteArray? = null) {
            offsets += pdf.size()
            write("${offsets.size} 0 obj\n$dictionary\n")
            if (stream != null) {
                write("stream\n"); pdf.write(stream); write("\nendstream\n")
            }
            write("endobj\n")
        }
        write("%PDF-1.4\n")
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${3 + it * 3} 0 R" }}] /Count ${pages.size} >>")
        pages.forEachIndexed { i, bitmap ->
            val page = 3 + i * 3
            val w = bitmap.width
            val h = bitmap.height
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /Im ${page + 2} 0 R >> >> /Contents ${page + 1} 0 R >>")
            val draw = "q $w 0 0 $h 0 0 cm /Im Do Q".toByteArray(Charsets.US_ASCII)
            obj("<< /Length ${draw.size} >>", draw)
            val image = rgb(bitmap)
            obj("<< /Type /XObject /Subtype /Image /Width $w /Height $h /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length ${image.size} >>", image)
        }
        val xref = pdf.size()
        write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { write("%010d 00000 n \n".format(it)) }
        write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        pdf.writeTo(out)
    }

    @Implementation
    fun close() {
        pages.forEach { it.recycle() }
        pages.clear()
    }

    /** The bitmap's rows, top first, as 8-bit RGB, deflated. */
    private fun rgb(bitmap: Bitmap): ByteArray {
        val px = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(px, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val raw = ByteArray(px.size * 3)
        px.forEachIndexed { i, c ->
            raw[i * 3] = Color.red(c).toByte(); raw[i * 3 + 1] = Color.green(c).toByte(); raw[i * 3 + 2] = Color.blue(c).toByte()
        }
        val bytes = ByteArrayOutputStream()
        DeflaterOutputStream(bytes).use { it.write(raw) }
        return bytes.toByteArray()
    }
}
