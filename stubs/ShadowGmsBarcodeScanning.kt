/*
 * Tests set frame before startScan, and it stays set across scans until changed.
 */
package stubs

import android.content.Context
import android.graphics.BitmapFactory
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for Google Play services' code scanner screen and the camera behind it, which cannot run
 * here (GmsBarcodeScanning.getClient throws: MlKitContext has not been initialized). This Robolectric
 * shadow's scanner completes a real Task<Barcode> by decoding [frame], the QR image in front of the
 * camera, with ZXing. With no frame the user closes the scanner, so the task is cancelled; an image
 * with no QR in it fails the task.
 */
@Implements(GmsBarcodeScanning::class)
class ShadowGmsBarcodeScanning {
    companion object {
        @JvmStatic
        var frame: File? = null

        @JvmStatic
        @Implementation
        fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner =
            object : GmsBarcodeScanner {
                override fun getOptionalFeatures(): Array<Feature> = emptyArray()

                // Unlike the real scanner, the task is already finished when startScan returns.
                override fun startScan(): Task<Barcode> {
                    val cancellation = CancellationTokenSource()
                    val source = TaskCompletionSource<Barcode>(cancellation.token)
                    val image = frame
                    if (image == null) {
                        cancellation.cancel()
                    } else {
                        try {
                            source.setResult(barcode(decode(image)))
                        } catch (error: Exception) {
                            source.setException(IllegalStateException("No QR code read from ${image.name}", error))
                        }
                    }
                    return source.task
                }
            }

        private fun decode(image: File): String {
            val bitmap = BitmapFactory.decodeFile(image.path) ?: throw IllegalArgumentException("Not an image")
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val luminance = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
            return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(luminance))).text
        }

        // Barcode reads every field through its BarcodeSource; a QR read here has text only.
        private fun barcode(text: String): Barcode {
            val source = Proxy.newProxyInstance(BarcodeSource::class.java.classLoader, arrayOf(BarcodeSource::class.java)) { _, method, _ ->
                when (method.name) {
                    "getRawValue", "getDisplayValue" -> text
                    "getRawBytes" -> text.toByteArray()
                    "getFormat" -> Barcode.FORMAT_QR_CODE
                    "getValueType" -> Barcode.TYPE_TEXT
                    else -> null
                }
            } as BarcodeSource
            return Barcode(source)
        }
    }
}
