/*
 * Checks scanEnrollmentQr against the scanner stub, which reads the image file set in
 * ShadowGmsBarcodeScanning.frame. Each scan sets the frame first, because it is one shared static
 * value. The tests cover a decoded text, a blank code, an unreadable file, a cancel and a missing
 * activity.
 */
package com.galrinix.gatemobile.operator

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ShadowGmsBarcodeScanning

@RunWith(RobolectricTestRunner::class)
class GateQrScannerModuleTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun qr(text: String): File {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        // The ZXing matrix is read as matrix[x, y] and painted black on white, giving a 200 × 200
        // PNG for the scanner to decode.
        for (x in 0 until 200) for (y in 0 until 200) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        return folder.newFile().apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    private fun scan(host: GateHost = GateHost()) = host.call("GateQrScanner", "scanEnrollmentQr")

    @Test
    fun resolvesTheEnrollmentText() {
        val enrollment = """{"url":"https://gate.example/enroll","token":"t-42"}"""
        ShadowGmsBarcodeScanning.frame = qr(enrollment)
        // The decoded text is resolved unchanged, not parsed as JSON.
        assertEquals(enrollment, scan().value)
    }

    @Test
    fun rejectsBlankFailedOrActivityLessScansAndResolvesNullOnCancel() {
        ShadowGmsBarcodeScanning.frame = qr("   ")
        // A code holding only spaces decodes, but it counts as empty.
        assertEquals("QR_EMPTY", scan().code)

        ShadowGmsBarcodeScanning.frame = folder.newFile().apply { writeText("no image") }
        // A file that is not an image makes the scan fail.
        assertEquals("QR_SCAN_FAILED", scan().code)

        // No frame is what the stub treats as a cancelled scan.
        ShadowGmsBarcodeScanning.frame = null
        val cancelled = scan()
        assertTrue(cancelled.settled && cancelled.code == null)
        assertNull(cancelled.value)

        assertEquals("QR_NO_ACTIVITY", scan(GateHost(resumed = false)).code)
    }
}
