/*
 * Connects React Native calls to Android document pickers and the camera. It returns a chosen or
 * captured file as a map with its name, MIME type, size, SHA-256 hex and Base64 content. Each
 * public method starts an activity for result and parks its promise in pendingPromise.
 * onActivityResult then takes that promise back, reads the result and settles it. Only one request
 * can be open at a time, so a second call made while a promise is parked is rejected as busy.
 * Images are downscaled and re-encoded as JPEG, while other files are read whole within a 10 MB
 * cap.
 */
package com.galrinix.gatemobile.operator

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.io.ByteArrayOutputStream
import java.security.MessageDigest

class GateAttachmentModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext), ActivityEventListener {
  /**
   * Holds the one promise waiting for an activity result. It is set only after the activity and
   * busy checks pass, and it is cleared before the result is read so that a failed read cannot
   * leave it stuck.
   */
  private var pendingPromise: Promise? = null

  init {
    // Registered at construction so that results for this module's request codes reach
    // onActivityResult.
    reactContext.addActivityEventListener(this)
  }

  override fun getName(): String = "GateAttachment"

  @ReactMethod
  fun pickImage(promise: Promise) {
    pick("image/*", promise)
  }

  @ReactMethod
  fun pickMedia(promise: Promise) {
    pick("*/*", promise, arrayOf("image/*", "video/*"))
  }

  @ReactMethod
  fun pickDocument(promise: Promise) {
    pick("*/*", promise)
  }

  @ReactMethod
  fun capturePhoto(promise: Promise) {
    launchCapture(Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAPTURE_PHOTO_REQUEST, promise)
  }

  @ReactMethod
  fun captureVideo(promise: Promise) {
    // Asks the camera app for quality 0, at most 20 seconds and at most 10 MB. The returned file
    // still goes through readAttachment's size checks.
    val intent =
      Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
        .putExtra(MediaStore.EXTRA_DURATION_LIMIT, MAX_CAPTURE_VIDEO_SECONDS)
        .putExtra(MediaStore.EXTRA_SIZE_LIMIT, MAX_ATTACHMENT_BYTES.toLong())
    launchCapture(intent, CAPTURE_VIDEO_REQUEST, promise)
  }

  override fun onActivityResult(
    activity: Activity,
    requestCode: Int,
    resultCode: Int,
    data: Intent?,
  ) {
    // Results for other request codes are ignored and leave pendingPromise untouched.
    if (requestCode !in setOf(PICK_ATTACHMENT_REQUEST, CAPTURE_PHOTO_REQUEST, CAPTURE_VIDEO_REQUEST)) {
      return
    }

    val promise = pendingPromise
    pendingPromise = null
    if (promise == null) return

    // A cancelled picker or camera resolves with null rather than rejecting.
    if (resultCode != Activity.RESULT_OK) {
      promise.resolve(null)
      return
    }

    try {
      val attachment =
        when (requestCode) {
          CAPTURE_PHOTO_REQUEST -> readCapturedPhoto(data)
          // Video capture returns the file URI in data.data, so it is read like a picked file.
          CAPTURE_VIDEO_REQUEST -> readAttachment(data?.data ?: throw IllegalStateException("Video non acquisito"))
          else -> readAttachment(data?.data ?: throw IllegalStateException("File non selezionato"))
        }
      promise.resolve(attachment)
    } catch (error: Exception) {
      // Any read failure, including the size-limit messages thrown below, reaches JavaScript as
      // ATTACHMENT_READ_FAILED with that message.
      promise.reject("ATTACHMENT_READ_FAILED", error.message, error)
    }
  }

  override fun onNewIntent(intent: Intent) = Unit

  private fun pick(mimeType: String, promise: Promise, mimeTypes: Array<String>? = null) {
    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject("ATTACHMENT_NO_ACTIVITY", "Activity Android non disponibile")
      return
    }
    if (pendingPromise != null) {
      promise.reject("ATTACHMENT_PICKER_BUSY", "Selettore allegati gia aperto")
      return
    }
    pendingPromise = promise
    val intent =
      Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = mimeType
        if (mimeTypes != null) {
          putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        }
      }
    activity.startActivityForResult(intent, PICK_ATTACHMENT_REQUEST)
  }

  private fun launchCapture(intent: Intent, requestCode: Int, promise: Promise) {
    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject("ATTACHMENT_NO_ACTIVITY", "Activity Android non disponibile")
      return
    }
    if (pendingPromise != null) {
      promise.reject("ATTACHMENT_PICKER_BUSY", "Selettore allegati gia aperto")
      return
    }
    // This check runs before pendingPromise is set, so a device with no capture app rejects the
    // call without blocking later calls.
    if (intent.resolveActivity(reactContext.packageManager) == null) {
      promise.reject("ATTACHMENT_CAPTURE_UNAVAILABLE", "Fotocamera non disponibile")
      return
    }
    pendingPromise = promise
    activity.startActivityForResult(intent, requestCode)
  }

  private fun readAttachment(uri: Uri): WritableMap {
    val metadata = readMetadata(uri)
    // Images skip the byte-size checks here, because they are decoded, downscaled and re-encoded,
    // and compressImage limits the output.
    if (metadata.mimeType.startsWith("image/")) {
      return readCompressedImage(uri, metadata)
    }
    // The reported size lets an oversized file be refused before reading it, a video with its own
    // hint. An unknown size falls through to the check after the read.
    if (metadata.sizeBytes != null && metadata.sizeBytes > MAX_ATTACHMENT_BYTES) {
      if (metadata.mimeType.startsWith("video/")) {
        throw IllegalStateException(
          "Video troppo grande: registra un video breve dall'app oppure scegli un file sotto 10 MB.",
        )
      }
      throw IllegalStateException("Allegato troppo grande: limite 10 MB.")
    }

    val input =
      reactContext.contentResolver.openInputStream(uri)
        ?: throw IllegalStateException("Impossibile aprire il file selezionato")

    val bytes =
      input.use {
        it.readBytes()
      }
    // Catches files whose size was unknown or misreported, after the whole stream has been read
    // into memory.
    if (bytes.size > MAX_ATTACHMENT_BYTES) {
      throw IllegalStateException("Allegato troppo grande: limite 10 MB.")
    }

    return buildAttachmentMap(bytes, metadata.filename, metadata.mimeType)
  }

  private fun readCapturedPhoto(data: Intent?): WritableMap {
    // Without an output URI, ACTION_IMAGE_CAPTURE returns the picture as a Bitmap in the "data"
    // extra.
    val bitmap =
      data?.extras?.get("data") as? Bitmap
        ?: throw IllegalStateException("Foto non acquisita")
    val bytes = compressImage(bitmap)
    return buildAttachmentMap(
      bytes,
      "foto_${System.currentTimeMillis()}.jpg",
      "image/jpeg",
    )
  }

  private fun readCompressedImage(uri: Uri, metadata: AttachmentMetadata): WritableMap {
    // First pass only reads the image dimensions.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    (
      reactContext.contentResolver.openInputStream(uri)
        ?: throw IllegalStateException("Impossibile aprire l'immagine selezionata")
    ).use {
      BitmapFactory.decodeStream(it, null, bounds)
    }

    val options =
      BitmapFactory.Options().apply {
        // For a 4000x3000 image, two halvings give a sample of 4 and a decoded size of about
        // 1000x750.
        inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight)
      }
    val bitmap =
      (
        reactContext.contentResolver.openInputStream(uri)
          ?: throw IllegalStateException("Impossibile aprire l'immagine selezionata")
      ).use {
        BitmapFactory.decodeStream(it, null, options)
      } ?: throw IllegalStateException("Immagine non valida")

    val bytes = compressImage(bitmap)
    // The bytes are now JPEG, so the extension is replaced: "a.png" becomes "a.jpg", and a name
    // with no dot, such as "scan", becomes "scan.jpg".
    val outputName = metadata.filename.substringBeforeLast(".", metadata.filename) + ".jpg"
    return buildAttachmentMap(bytes, outputName, "image/jpeg")
  }

  // Lowers the JPEG quality step by step until the image fits MAX_IMAGE_BYTES or the minimum quality is reached.
  private fun compressImage(bitmap: Bitmap): ByteArray {
    var quality = IMAGE_JPEG_QUALITY
    var bytes: ByteArray
    // The qualities tried are 76, 66 and 56. After 56 the quality drops to 46, which is below 52,
    // so there are at most three encodings.
    do {
      val output = ByteArrayOutputStream()
      bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
      bytes = output.toByteArray()
      quality -= 10
    } while (bytes.size > MAX_IMAGE_BYTES && quality >= MIN_IMAGE_JPEG_QUALITY)

    // A result still above 2 MB is kept as long as it is within the 10 MB attachment cap.
    if (bytes.size > MAX_ATTACHMENT_BYTES) {
      throw IllegalStateException("Immagine troppo grande anche dopo compressione.")
    }
    return bytes
  }

  private fun calculateInSampleSize(width: Int, height: Int): Int {
    var sample = 1
    var w = width
    var h = height
    // Halves both edges until each is at most 1600 px, so the sample is always a power of two.
    // Images with both edges at 1600 or less decode at full size.
    while (w > MAX_IMAGE_EDGE_PX || h > MAX_IMAGE_EDGE_PX) {
      sample *= 2
      w /= 2
      h /= 2
    }
    return sample
  }

  private fun buildAttachmentMap(
    bytes: ByteArray,
    filename: String,
    mimeType: String,
  ): WritableMap {
    return Arguments.createMap().apply {
      putString("filename", filename)
      putString("mime_type", mimeType)
      // The size is sent as a double because the bridge map has no long type.
      putDouble("size_bytes", bytes.size.toDouble())
      putString("sha256", sha256(bytes))
      // NO_WRAP keeps the Base64 text on one line, without newline characters.
      putString("content_base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
    }
  }

  private fun readMetadata(uri: Uri): AttachmentMetadata {
    var filename: String? = null
    var sizeBytes: Long? = null
    // Reads the display name and size from the first row. A missing column, an empty cursor or a
    // null size leaves the value null.
    reactContext.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
      val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
      val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
      if (cursor.moveToFirst()) {
        if (nameIndex >= 0) filename = cursor.getString(nameIndex)
        if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) sizeBytes = cursor.getLong(sizeIndex)
      }
    }
    // A blank or missing name falls back to the URI's last path segment, then to "allegato". An
    // unknown MIME type becomes application/octet-stream, which sends the file down the raw-bytes
    // path.
    return AttachmentMetadata(
      filename = filename?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment?.substringAfterLast("/") ?: "allegato",
      mimeType = reactContext.contentResolver.getType(uri) ?: "application/octet-stream",
      sizeBytes = sizeBytes,
    )
  }

  private fun sha256(bytes: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
    // Each byte becomes two lowercase hex digits, giving a 64-character string.
    return digest.joinToString(separator = "") { "%02x".format(it) }
  }

  companion object {
    /**
     * onActivityResult filters on these three codes, and the two capture codes also choose how the
     * result is read.
     */
    private const val PICK_ATTACHMENT_REQUEST = 4301
    private const val CAPTURE_PHOTO_REQUEST = 4302
    private const val CAPTURE_VIDEO_REQUEST = 4303
    /**
     * This is the 10 MB cap on any returned payload. Images aim for 2 MB but may go above it up to
     * this cap.
     */
    private const val MAX_ATTACHMENT_BYTES = 10 * 1024 * 1024
    private const val MAX_IMAGE_BYTES = 2 * 1024 * 1024
    private const val MAX_IMAGE_EDGE_PX = 1600
    private const val IMAGE_JPEG_QUALITY = 76
    private const val MIN_IMAGE_JPEG_QUALITY = 52
    private const val MAX_CAPTURE_VIDEO_SECONDS = 20
  }
}
