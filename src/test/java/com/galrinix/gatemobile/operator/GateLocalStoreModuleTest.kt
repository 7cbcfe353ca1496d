/*
 * Round-trips a string through GateLocalStore. setJson stores the string as given and getJson
 * returns it unchanged. After remove, getJson resolves null for that key.
 */
package com.galrinix.gatemobile.operator

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GateLocalStoreModuleTest {
    @Test
    fun setsGetsAndRemovesJsonByKey() {
        val host = GateHost()
        host.call("GateLocalStore", "setJson", "draft", """{"gate":7}""")
        assertEquals("""{"gate":7}""", host.call("GateLocalStore", "getJson", "draft").value)
        host.call("GateLocalStore", "remove", "draft")
        assertNull(host.call("GateLocalStore", "getJson", "draft").value)
    }
}
