/*
 * Lets tests hand any local file to a module as a content URI whose path is the file's absolute
 * path; query, getType and openFile all read that file directly.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.net.URLConnection

/**
 * Stand-in for the content provider behind the system file picker and the camera app's recordings:
 * it serves a file of this machine under content://stubs.picker/<absolute path>, with its display
 * name, size, type (from its name, else from its first bytes) and bytes, as a document provider does.
 */
class PickedFileProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val file = file(uri)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            addRow(arrayOf<Any>(file.name, file.length()))
        }
    }

    override fun getType(uri: Uri): String? {
        val file = file(uri)
        return URLConnection.guessContentTypeFromName(file.name)
            ?: file.inputStream().buffered().use { URLConnection.guessContentTypeFromStream(it) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = throw UnsupportedOperationException()

    private fun file(uri: Uri) = File(uri.path!!)

    companion object {
        const val AUTHORITY = "stubs.picker"

        fun uriFor(file: File): Uri =
            Uri.Builder().scheme("content").authority(AUTHORITY).path(file.absolutePath).build()
    }
}
