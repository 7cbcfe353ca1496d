/*
 * Drives GateAttachment through GateHost. Each test calls a picker or capture method, answers the
 * started activity with a file or a cancel, and then checks how the promise settled. Images come
 * back re-encoded as JPEG and scaled down, while other files come back byte for byte. The resolved
 * map carries filename, mime_type, size_bytes, sha256 and content_base64. A second request is
 * refused while one waits, so each test answers one activity before it starts the next.
 */
package com.galrinix.gatemobile.operator

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GateAttachmentModuleTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Writes a real PNG of the given size, so the module has pixels to decode and scale. When
     * picked, the file's name is the display name that PickedFileProvider reports.
     */
    private fun image(name: String, width: Int, height: Int): File =
        folder.newFile(name).apply {
            outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }

    /**
     * Extends the file to the given length without writing its bytes. The 3 GB case therefore
     * needs neither memory nor a written file, and the module sees only the reported size.
     */
    private fun file(name: String, size: Long): File = folder.newFile(name).apply { RandomAccessFile(this, "rw").use { it.setLength(size) } }

    /**
     * The bytes the module sent, decoded from Base64.
     */
    private fun content(promise: RecordingPromise): ByteArray = Base64.decode(promise.map.getString("content_base64"), Base64.DEFAULT)

    /**
     * JPEG data always begins with the start-of-image marker FF D8.
     */
    private fun isJpeg(bytes: ByteArray) = bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()

    @Test
    fun picksAnImageAndReturnsItAsASmallerJpeg() {
        val host = GateHost()
        val promise = host.call("GateAttachment", "pickImage")
        host.answerActivity(image("scan.png", 4000, 3000))

        val bytes = content(promise)
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        assertEquals("scan.jpg", promise.map.getString("filename"))
        assertEquals("image/jpeg", promise.map.getString("mime_type"))
        assertTrue(isJpeg(bytes))
        // 4000 × 3000 comes back as 1000 × 750: a quarter on each side, with the aspect ratio
        // kept.
        assertEquals(1000 to 750, options.outWidth to options.outHeight)
        // size_bytes is a double, as bridge numbers are, and it counts the JPEG bytes rather than
        // the PNG that was picked.
        assertEquals(bytes.size.toDouble(), promise.map.getDouble("size_bytes"), 0.0)
        // sha256 is the lowercase hex of the returned bytes' SHA-256 digest, two digits per byte.
        assertEquals(MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }, promise.map.getString("sha256"))
    }

    @Test
    fun capturesAPhotoAsJpegAndAVideoAsItIs() {
        val host = GateHost()
        val photo = host.call("GateAttachment", "capturePhoto")
        host.answerActivity(image("shot.png", 64, 48))
        // A captured photo arrives as a bitmap extra with no name, so the module names it foto_
        // followed by digits.
        assertTrue(photo.map.getString("filename")!!.matches(Regex("foto_\\d+\\.jpg")))
        assertTrue(isJpeg(content(photo)))

        val video = host.call("GateAttachment", "captureVideo")
        val clip = folder.newFile("clip.mp4").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        host.answerActivity(clip)
        assertEquals("video/mp4", video.map.getString("mime_type"))
        // A video is neither decoded nor re-encoded: all 2048 bytes come back unchanged.
        assertArrayEquals(clip.readBytes(), content(video))
    }

    @Test
    fun keepsDocumentBytesAndNamesAnImageWithoutExtension() {
        val host = GateHost()
        val document = host.call("GateAttachment", "pickDocument")
        val pdf = folder.newFile("doc.pdf").apply { writeText("%PDF-1.4\n%%EOF\n") }
        host.answerActivity(pdf)
        // The type comes from PickedFileProvider.getType, here guessed from the .pdf extension.
        assertEquals("application/pdf", document.map.getString("mime_type"))
        assertArrayEquals(pdf.readBytes(), content(document))

        val report = host.call("GateAttachment", "pickImage")
        host.answerActivity(image("report", 20, 10))
        // A name without an extension gets .jpg appended, because the bytes are now JPEG.
        assertEquals("report.jpg", report.map.getString("filename"))
    }

    @Test
    fun oneRequestAtATimeAndCancelResolvesNull() {
        val host = GateHost()
        val first = host.call("GateAttachment", "pickDocument")
        // While first is waiting, every other attachment method is refused at once, and first
        // stays pending.
        assertEquals("ATTACHMENT_PICKER_BUSY", host.call("GateAttachment", "pickMedia").code)
        assertEquals("ATTACHMENT_PICKER_BUSY", host.call("GateAttachment", "capturePhoto").code)
        // Another request code of the host activity is not this module's answer.
        host.context.onActivityResult(host.activity, 1, Activity.RESULT_OK, null)
        assertFalse(first.settled)

        // A cancel resolves null; it does not reject.
        host.answerActivity(null)
        assertTrue(first.settled)
        assertNull(first.value)
        // After the cancel the module accepts a new request, because answerActivity would throw if
        // nothing had been started.
        host.call("GateAttachment", "pickDocument")
        host.answerActivity(folder.newFile("later.txt"))
    }

    @Test
    fun refusesFilesOverTenMegabytes() {
        val host = GateHost()
        val document = host.call("GateAttachment", "pickDocument")
        // One byte past 10 × 1024 × 1024 = 10,485,760 is refused with this exact code and message.
        host.answerActivity(file("big.bin", 10L * 1024 * 1024 + 1))
        assertEquals("ATTACHMENT_READ_FAILED" to "Allegato troppo grande: limite 10 MB.", document.code to document.message)
        // A document too big to hold in memory is refused by its reported size, before it is read.
        val huge = host.call("GateAttachment", "pickDocument")
        host.answerActivity(file("huge.bin", 3L * 1024 * 1024 * 1024))
        assertEquals("ATTACHMENT_READ_FAILED" to "Allegato troppo grande: limite 10 MB.", huge.code to huge.message)

        val video = host.call("GateAttachment", "pickMedia")
        // pickMedia refuses a large video with its own message, under the same code.
        host.answerActivity(file("long.mp4", 10L * 1024 * 1024 + 1))
        assertEquals("ATTACHMENT_READ_FAILED", video.code)
        assertTrue(video.message!!.startsWith("Video troppo grande"))
    }

    @Test
    fun rejectsWithoutActivityOrCameraApp() {
        // Without a resumed activity there is nothing to start the picker from, so the call
        // rejects.
        assertEquals("ATTACHMENT_NO_ACTIVITY", GateHost(resumed = false, cameraApp = false).call("GateAttachment", "pickImage").code)

        val host = GateHost(cameraApp = false)
        // No app answers the capture intent, so captureVideo is refused. The module stays free, as
        // the pickDocument that follows shows.
        assertEquals("ATTACHMENT_CAPTURE_UNAVAILABLE", host.call("GateAttachment", "captureVideo").code)
        val later = host.call("GateAttachment", "pickDocument")
        host.answerActivity(folder.newFile("note.txt"))
        assertEquals("note.txt", later.map.getString("filename"))
    }
}
