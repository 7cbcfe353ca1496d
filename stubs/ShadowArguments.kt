/*
 * createMap returns a fresh empty map without native code.
 */
package stubs

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for React Native's native (JNI) bridge library, which cannot load here: the real
 * Arguments.createMap() makes a WritableNativeMap backed by it. This Robolectric shadow returns
 * react-android's own pure-Java JavaOnlyMap instead.
 */
@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic
        @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()
    }
}
