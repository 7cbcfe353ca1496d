/*
 * Registers six native modules with the React Native bridge, so JavaScript reaches each one by the
 * name its getName returns; a module class left out of this list is not visible from JavaScript.
 */
package com.galrinix.gatemobile.operator

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class GateNativePackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(
            GateAttachmentModule(reactContext),
            GateKeyStoreModule(reactContext),
            GateLocalStoreModule(reactContext),
            GateLocationModule(reactContext),
            GateQrScannerModule(reactContext),
            GateSecureHttpModule(reactContext),
        )
    }

    /**
     * The package exports no native views.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
