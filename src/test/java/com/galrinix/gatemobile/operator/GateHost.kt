/*
 * Plays React Native and the device under Robolectric. Building a GateHost installs the key store
 * and file provider stubs, registers a camera app if asked, and creates the modules. call then
 * invokes a module method by reflection and drains the main looper. The test answers whatever that
 * call started with answerActivity or answerPermission. HostActivity keeps the permission listener
 * between the request and its answer, and RecordingPromise records how each call settled.
 */
package com.galrinix.gatemobile.operator

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.MediaStore
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import java.io.File
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreProvider
import stubs.PickedFileProvider

/**
 * The host activity, permission-aware as React Native's own: the prompt's answer goes to the
 * listener the module passed.
 */
class HostActivity : Activity(), PermissionAwareActivity {
    /**
     * Set by requestPermissions and cleared only when the listener reports that it handled the
     * answer. GateHostExample reads it through permissionPending to know that a prompt is waiting.
     */
    private var permissionListener: PermissionListener? = null

    val permissionPending: Boolean
        get() = permissionListener != null

    override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener) {
        permissionListener = listener
        // Passes on to the platform request, which Robolectric records as lastRequestedPermission
        // for answerPermission to read.
        requestPermissions(permissions, requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // A listener that returns false, as for another request code, stays registered, so the
        // real answer can still reach it.
        if (permissionListener?.onRequestPermissionsResult(requestCode, permissions, grantResults) == true) {
            permissionListener = null
        }
    }
}

/** What a module's promise settled with; [onSettled] runs once it has. */
class RecordingPromise(private val onSettled: (RecordingPromise) -> Unit = {}) : Promise {
    // Turns true on the first resolve or reject and is never set back to false.
    var settled = false
    // Stays null both after a reject and after a null resolve, so tests check settled and code to
    // tell a null resolve apart from a pending promise.
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    // The cast fails unless the promise resolved with a map, so use this only after a resolve with
    // a map.
    val map: ReadableMap
        get() = value as ReadableMap

    override fun resolve(value: Any?) {
        this.value = value
        settle()
    }

    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
        this.code = code
        this.message = message
        settle()
    }

    // Every overload funnels into the four-argument reject. Those without a message take the
    // throwable's message, which may itself be null.
    override fun reject(code: String?, message: String?) = reject(code, message, null, null)
    override fun reject(code: String?, throwable: Throwable?) = reject(code, throwable?.message, throwable, null)
    override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
    override fun reject(throwable: Throwable?) = reject(null, throwable?.message, throwable, null)
    override fun reject(throwable: Throwable?, userInfo: WritableMap?) = reject(null, throwable?.message, throwable, userInfo)
    override fun reject(code: String?, userInfo: WritableMap) = reject(code, null, null, userInfo)
    override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap?) = reject(code, throwable?.message, throwable, userInfo)
    override fun reject(code: String?, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
    override fun reject(message: String?) = reject(null, message, null, null)

    private fun settle() {
        settled = true
        onSettled(this)
    }

    /** As JavaScript would see it: the value as JSON, or the rejection's code and message. */
    override fun toString(): String = when {
        code != null -> "reject $code: $message"
        else -> "resolve ${json(value)}"
    }

    // Converts nested ReadableMaps recursively, so they print as JSON objects. Other values go
    // through JSONObject.wrap.
    private fun json(value: Any?): Any? =
        if (value is ReadableMap) JSONObject(value.toHashMap().mapValues { json(it.value) }) else JSONObject.wrap(value)
}

/**
 * Plays React Native's part under Robolectric: a ReactApplicationContext with the host activity
 * resumed (or none), GateNativePackage loaded as the host loads it, and the device's answers to
 * what the modules start: the file picker, the camera app and the permission prompt.
 */
class GateHost(resumed: Boolean = true, cameraApp: Boolean = true) {
    val application = RuntimeEnvironment.getApplication()
    /**
     * setup() takes the activity through create, start and resume. With resumed false there is no
     * activity at all.
     */
    val activity: HostActivity? = if (resumed) Robolectric.buildActivity(HostActivity::class.java).setup().get() else null
    /**
     * onHostResume makes the activity the context's current activity, which the modules need to
     * start pickers and prompts.
     */
    val context = ReactApplicationContext(application).apply { activity?.let(::onHostResume) }
    val modules: Map<String, NativeModule>

    init {
        // Installed before the modules are created, so GateKeyStore finds an AndroidKeyStore
        // provider.
        AndroidKeyStoreProvider.install()
        // Registers the file provider, so the content URIs built by answerActivity resolve to real
        // files.
        Robolectric.setupContentProvider(PickedFileProvider::class.java, PickedFileProvider.AUTHORITY)
        if (cameraApp) {
            // The package and class names matter little: capture methods only need some activity
            // to resolve both capture intents.
            val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "camera.Capture" } }
            listOf(MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE).forEach { action ->
                shadowOf(application.packageManager).addResolveInfoForIntent(Intent(action), camera)
            }
        }
        // Keyed by each module's getName. A duplicate name would keep only the last module, which
        // is why GateNativePackageTest compares the names here with the raw count.
        modules = GateNativePackage().createNativeModules(context).associateBy { it.name }
    }

    /** Calls a @ReactMethod by name as the bridge does, then runs what it posted to the main thread. */
    fun call(module: String, method: String, vararg arguments: Any?, promise: RecordingPromise = RecordingPromise()): RecordingPromise {
        // getValue throws for a module name that was not created.
        val target = modules.getValue(module)
        // single() needs exactly one @ReactMethod by that name, so a misspelt name or an overload
        // throws. The promise goes last, where the bridge appends it.
        target.javaClass.methods
            .single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
            .invoke(target, *arguments, promise)
        // Running what the method posted means a method that settles at once has settled by the
        // return. One waiting on an activity or a prompt stays pending.
        shadowOf(Looper.getMainLooper()).idle()
        return promise
    }

    /**
     * Answers the activity a module started, as the picker or camera app would: a photo comes back
     * as a small bitmap in the "data" extra, any other file as a content URI; a null file cancels.
     */
    fun answerActivity(file: File?) {
        // Takes the next started activity not yet answered, so each answer uses up one start. With
        // none started it throws.
        val started = shadowOf(activity).nextStartedActivityForResult ?: throw IllegalStateException("No activity was started")
        val data = when {
            file == null -> null
            // Mirrors a camera app that returns only a bitmap in the "data" extra. Video capture
            // falls to the else branch and comes back as a URI.
            started.intent.action == MediaStore.ACTION_IMAGE_CAPTURE -> Intent().putExtra("data", BitmapFactory.decodeFile(file.path))
            else -> Intent().setData(PickedFileProvider.uriFor(file))
        }
        // Delivered through the React context with the started request code, so the module
        // recognises its own request. A cancel carries no data.
        context.onActivityResult(activity, started.requestCode, if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
    }

    /** Enables [provider], with this last-known fix unless [latitude] is null. */
    fun setFix(provider: String, time: Long = 0, latitude: Double? = null, longitude: Double = 0.0, accuracy: Float? = null) {
        val locationManager = shadowOf(application.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locationManager.setProviderEnabled(provider, true)
        if (latitude == null) return
        locationManager.simulateLocation(
            Location(provider).apply {
                this.time = time
                this.latitude = latitude
                this.longitude = longitude
                // Accuracy is set only when given, so a fix can lack it entirely.
                if (accuracy != null) this.accuracy = accuracy
            },
        )
    }

    /** Answers the permission prompt as the system does; a grant is kept, as the system keeps it. */
    fun answerPermission(granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        // Granting before dispatch makes the permission check agree with the answer, and the grant
        // stays for later calls on this host.
        if (granted) shadowOf(application).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val answer = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { result })
        // Delivers the result the way the platform routes a permission answer to an Activity. That
        // ends in HostActivity.onRequestPermissionsResult and so reaches the module's listener.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer)
        // Runs whatever the listener posted, so the promise has settled by the return.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
