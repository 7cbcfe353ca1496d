/*
 * Opens the Google Play services code scanner, limited to QR codes, and settles the promise from
 * one of three listeners. A non-blank raw value resolves, and a blank or missing value rejects
 * with QR_EMPTY. Cancelling resolves null, and a scan error rejects with QR_SCAN_FAILED.
 */
package com.galrinix.gatemobile.operator

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

class GateQrScannerModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "GateQrScanner"

    @ReactMethod
    fun scanEnrollmentQr(promise: Promise) {
        // The scanner client is bound to the current activity, so without one the call rejects
        // before any scan starts.
        val activity = reactContext.currentActivity
        if (activity == null) {
            promise.reject("QR_NO_ACTIVITY", "Activity Android non disponibile")
            return
        }

        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .enableAutoZoom()
            .build()
        val scanner = GmsBarcodeScanning.getClient(activity, options)
        scanner.startScan()
            .addOnSuccessListener { barcode ->
                val value = barcode.rawValue
                if (value.isNullOrBlank()) {
                    promise.reject("QR_EMPTY", "QR enrollment vuoto")
                } else {
                    promise.resolve(value)
                }
            }
            .addOnCanceledListener {
                // Resolving null lets JavaScript tell a user who cancelled apart from a failed
                // scan.
                promise.resolve(null)
            }
            .addOnFailureListener { error ->
                promise.reject("QR_SCAN_FAILED", error.message, error)
            }
    }
}
