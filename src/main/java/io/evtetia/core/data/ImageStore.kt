package io.evtetia.core.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Artwork images and voice notes in the app's private storage, one subfolder per kind, each file
 * under a fresh UUID name. Originals are JPEG; cutouts and coloring pages are PNG to keep
 * transparency.
 */
class ImageStore(context: Context) {
    private val root = context.filesDir

    suspend fun saveOriginal(bitmap: Bitmap): String = save(bitmap, "originals", CompressFormat.JPEG, "jpg")

    suspend fun saveCutout(bitmap: Bitmap): String = save(bitmap, "cutouts", CompressFormat.PNG, "png")

    suspend fun saveColoring(bitmap: Bitmap): String = save(bitmap, "coloring", CompressFormat.PNG, "png")

    /** Null paths are skipped; a file already gone is ignored. */
    suspend fun delete(vararg paths: String?) = withContext(Dispatchers.IO) {
        paths.filterNotNull().forEach { File(it).delete() }
    }

    /** A new path for a voice note; the recorder creates the file. */
    fun newVoicePath(): String = newFile("voice", "m4a").absolutePath

    private fun newFile(dir: String, ext: String): File =
        File(File(root, dir).apply { mkdirs() }, "${UUID.randomUUID()}.$ext")

    private suspend fun save(bitmap: Bitmap, dir: String, format: CompressFormat, ext: String) =
        withContext(Dispatchers.IO) {
            val file = newFile(dir, ext)
            // PNG ignores the quality argument.
            val written = file.outputStream().use { bitmap.compress(format, 90, it) }
            if (!written) {
                file.delete()
                throw IOException("Could not encode image to $file")
            }
            file.absolutePath
        }
}
