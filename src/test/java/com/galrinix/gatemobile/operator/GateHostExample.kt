/*
 * Runs a scripted session against GateHost and prints each promise's outcome as JavaScript would
 * see it. Setup comes first: the host, any held permission, the location fixes and the scanner's
 * frame. Each step then either calls a module method, whose result prints when it settles, or
 * answers the started activity. After every call, a waiting permission prompt is answered at once.
 */
package com.galrinix.gatemobile.operator

import android.Manifest
import java.io.File
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ShadowGmsBarcodeScanning

/**
 * The start, not a test: it asserts nothing and runs only by its README command. It plays React
 * Native's host and the device from system properties:
 * - calls: JSON array of steps, each ["Module", "method", arguments...] or ["answer", file or "cancel"];
 * - activity=none, camera=none: no resumed activity, no camera app;
 * - permission=grant (default), deny or held: the location prompt's answer, or granted before;
 * - fixes: JSON array of {"provider", "time", "lat", "lng", "accuracy"?}: each provider named is
 *   enabled, with that last-known fix (none without "lat");
 * - qr: the QR image in front of the scanner's camera, or "cancel".
 */
@RunWith(RobolectricTestRunner::class)
class GateHostExample {
    @Test
    fun run() {
        val host = GateHost(resumed = System.getProperty("activity") != "none", cameraApp = System.getProperty("camera") != "none")
        val permission = System.getProperty("permission", "grant")
        // With the permission already held, location calls raise no prompt, so the answer at the
        // end of each step never runs for them.
        if (permission == "held") shadowOf(host.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fixes = JSONArray(System.getProperty("fixes", "[]"))
        for (index in 0 until fixes.length()) {
            val fix = fixes.getJSONObject(index)
            val latitude = if (fix.has("lat")) fix.getDouble("lat") else null
            val accuracy = if (fix.has("accuracy")) fix.getDouble("accuracy").toFloat() else null
            // A missing "time" gives 0 through optLong, and a missing "lng" gives NaN through
            // optDouble. Without "lat" the provider is enabled with no fix.
            host.setFix(fix.getString("provider"), fix.optLong("time"), latitude, fix.optDouble("lng"), accuracy)
        }
        // A null frame means a cancelled scan, which the QR test shows resolves null.
        ShadowGmsBarcodeScanning.frame = System.getProperty("qr")?.takeIf { it != "cancel" }?.let(::File)

        println("modules: ${host.modules.keys.joinToString(", ")}")
        val steps = JSONArray(System.getProperty("calls", "[]"))
        for (index in 0 until steps.length()) {
            val step = steps.getJSONArray(index)
            val name = step.getString(0)
            if (name == "answer") {
                host.answerActivity(step.getString(1).takeIf { it != "cancel" }?.let(::File))
                continue
            }
            val label = "$name.${step.getString(1)}"
            // Arguments are passed as the JSON parser produced them, so their types must fit the
            // method's parameters for the reflective call to succeed.
            val arguments = Array(step.length() - 2) { step.get(it + 2) }
            // The line prints when the promise settles, which may be during a later step, such as
            // the answer that ends a picker.
            host.call(name, step.getString(1), *arguments, promise = RecordingPromise { println("$label -> $it") })
            // Any permission value other than grant answers with a denial.
            if (host.activity?.permissionPending == true) host.answerPermission(permission == "grant")
        }
    }
}
