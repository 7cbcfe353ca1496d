/*
 * Registers a native module with no methods; its getName string is the key that JavaScript looks
 * it up by, and the key that GateHost files it under.
 */
package com.galrinix.gatemobile.operator

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * Registered by GateNativePackage so JavaScript finds it as GateSecureHttp. It exposes no method
 * yet.
 */
class GateSecureHttpModule(
    reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "GateSecureHttp"
}
