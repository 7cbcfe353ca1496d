/*
 * Checks that GateNativePackage makes six modules and no view managers. GateHost's map collapses
 * duplicate names, so the exact name set together with the raw count of six shows that the names
 * are unique.
 */
package com.galrinix.gatemobile.operator

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GateNativePackageTest {
    @Test
    fun createsTheSixModulesUnderUniqueNamesAndNoViewManagers() {
        val host = GateHost()
        assertEquals(
            setOf("GateAttachment", "GateKeyStore", "GateLocalStore", "GateLocation", "GateQrScanner", "GateSecureHttp"),
            host.modules.keys,
        )
        assertEquals(6, GateNativePackage().createNativeModules(host.context).size)
        assertTrue(GateNativePackage().createViewManagers(host.context).isEmpty())
    }
}
