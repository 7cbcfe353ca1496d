/*
 * Gives JavaScript the device's last known position, and asks for location permission first when
 * neither fine nor coarse access is held. captureCurrentPosition either answers at once or parks
 * its promise in pendingPromise, and onRequestPermissionsResult finishes the call when the
 * activity reports back. Both paths end in resolveCurrentPosition, which picks among the cached
 * fixes of the enabled providers. Results are resolved rather than rejected: a map with status
 * "ready" and a point, or status "unavailable" and a message.
 */
package com.galrinix.gatemobile.operator

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener

class GateLocationModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext), PermissionListener {
    /**
     * Holds one waiting promise; a later call that also needs permission replaces it.
     */
    private var pendingPromise: Promise? = null

    override fun getName(): String = "GateLocation"

    @ReactMethod
    fun captureCurrentPosition(promise: Promise) {
        if (hasLocationPermission()) {
            resolveCurrentPosition(promise)
            return
        }

        // Without a permission-aware activity no dialog can be shown, so the call answers
        // "unavailable" instead of waiting.
        val activity = reactContext.currentActivity as? PermissionAwareActivity
        if (activity == null) {
            promise.resolve(unavailable("Permesso posizione non disponibile"))
            return
        }

        pendingPromise = promise
        activity.requestPermissions(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ),
            LOCATION_PERMISSION_REQUEST,
            this,
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ): Boolean {
        // Returning false leaves request codes that belong to others to other listeners.
        if (requestCode != LOCATION_PERMISSION_REQUEST) return false

        val promise = pendingPromise
        // The field is cleared before use, so a repeated callback finds nothing and cannot settle
        // the promise twice.
        pendingPromise = null
        if (promise == null) return true

        // Either permission is enough, which matches hasLocationPermission; an empty grantResults
        // counts as denied.
        val granted = grantResults.any { it == PackageManager.PERMISSION_GRANTED }
        if (granted) {
            resolveCurrentPosition(promise)
        } else {
            promise.resolve(unavailable("Permesso posizione negato"))
        }
        return true
    }

    // Newest fix wins; on equal time the one with the smaller accuracy radius
    private fun resolveCurrentPosition(promise: Promise) {
        val locationManager = reactContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = locationManager.getProviders(true)
        // Time is compared first, so a fix at time 1000 with 50 m accuracy beats a fix at 900 with
        // 3 m accuracy.
        val lastKnown = providers
            .mapNotNull { provider -> lastKnownLocation(locationManager, provider) }
            .maxWithOrNull(compareBy<Location> { it.time }.thenByDescending { it.accuracy })

        if (lastKnown == null) {
            promise.resolve(unavailable("Posizione non disponibile"))
            return
        }

        promise.resolve(
            Arguments.createMap().apply {
                putString("status", "ready")
                putMap(
                    "point",
                    Arguments.createMap().apply {
                        putDouble("lat", lastKnown.latitude)
                        putDouble("lng", lastKnown.longitude)
                        if (lastKnown.hasAccuracy()) {
                            putDouble("accuracy_m", lastKnown.accuracy.toDouble())
                        }
                    },
                )
            },
        )
    }

    private fun lastKnownLocation(locationManager: LocationManager, provider: String): Location? {
        return try {
            locationManager.getLastKnownLocation(provider)
        } catch (_: SecurityException) {
            null
        }
    }

    private fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            reactContext,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                reactContext,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
    }

    private fun unavailable(message: String): WritableMap {
        return Arguments.createMap().apply {
            putString("status", "unavailable")
            putString("message", message)
        }
    }

    companion object {
        /**
         * Marks this module's request in the activity's permission callback.
         */
        private const val LOCATION_PERMISSION_REQUEST = 4201
    }
}
