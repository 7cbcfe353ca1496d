/*
 * Checks how GateLocation picks a position from the providers' last-known fixes and how it reports
 * failure. Failures here resolve with status "unavailable" and a message, never a reject; success
 * resolves "ready" with a point. Fixes are set before capture. When no location permission is
 * held, the promise waits for answerPermission.
 */
package com.galrinix.gatemobile.operator

import android.Manifest
import android.location.LocationManager
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.PermissionListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GateLocationModuleTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh host, with no fixes or
     * grants carried over.
     */
    private val host = GateHost()

    private fun capture() = host.call("GateLocation", "captureCurrentPosition")

    private fun point(promise: RecordingPromise): ReadableMap {
        assertEquals("ready", promise.map.getString("status"))
        return promise.map.getMap("point")!!
    }

    private fun assertUnavailable(message: String, promise: RecordingPromise) {
        assertEquals("unavailable" to message, promise.map.getString("status") to promise.map.getString("message"))
    }

    @Test
    fun asksForPermissionThenResolvesTheNewestFix() {
        host.setFix(LocationManager.GPS_PROVIDER, 1_000, 45.1, accuracy = 5f)
        host.setFix(LocationManager.NETWORK_PROVIDER, 2_000, 45.2, accuracy = 30f)
        val promise = capture()
        host.answerPermission(granted = true)
        // The network fix at time 2,000 beats GPS at 1,000, so the newer fix wins despite 30 m
        // against 5 m.
        assertEquals(45.2, point(promise).getDouble("lat"), 0.0)
        assertEquals(30.0, point(promise).getDouble("accuracy_m"), 0.0)
    }

    @Test
    fun onEqualTimeTakesTheSmallerAccuracyAndOmitsAMissingOne() {
        // Coarse permission alone is enough for the module to skip the prompt.
        shadowOf(host.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Both fixes are at time 1,000, so the tie goes to the network fix, with 5 m against GPS's
        // 30 m.
        host.setFix(LocationManager.GPS_PROVIDER, 1_000, 45.1, accuracy = 30f)
        host.setFix(LocationManager.NETWORK_PROVIDER, 1_000, 45.2, accuracy = 5f)
        // Already held: no prompt is shown.
        assertEquals(45.2, point(capture()).getDouble("lat"), 0.0)
        assertNull(shadowOf(host.activity).lastRequestedPermission)

        // The newer network fix without accuracy wins on time, and the point then has no
        // accuracy_m key at all.
        host.setFix(LocationManager.NETWORK_PROVIDER, 3_000, 45.3)
        assertFalse(point(capture()).hasKey("accuracy_m"))
    }

    @Test
    fun unavailableWhenDeniedOrWithoutFixOrActivity() {
        val denied = capture()
        host.answerPermission(granted = false)
        assertUnavailable("Permesso posizione negato", denied)

        val emptyGrant = capture()
        val request = shadowOf(host.activity).lastRequestedPermission
        val listener = host.modules.getValue("GateLocation") as PermissionListener
        // Another request code is not this module's answer, and leaves the promise pending.
        assertFalse(listener.onRequestPermissionsResult(request.requestCode + 1, request.requestedPermissions, intArrayOf(0, 0)))
        assertFalse(emptyGrant.settled)
        // An empty result array, which the platform sends when a request is interrupted, counts as
        // a denial.
        host.activity!!.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(0))
        assertUnavailable("Permesso posizione negato", emptyGrant)

        // Without an activity no prompt can be shown, and that case has its own message.
        assertUnavailable("Permesso posizione non disponibile", GateHost(resumed = false).call("GateLocation", "captureCurrentPosition"))

        shadowOf(host.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Permission is held, but this host's providers have no fix.
        assertUnavailable("Posizione non disponibile", capture())
    }
}
