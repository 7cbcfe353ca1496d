/*
 * Checks GateKeyStore against the in-memory AndroidKeyStore stub. createDeviceKey resolves an
 * alias, a PEM public key and a PEM CSR, and deleteDeviceKey removes the alias. The CSR is parsed
 * with Bouncy Castle and its signature checked with the returned public key, which shows that the
 * matching private key signed it.
 */
package com.galrinix.gatemobile.operator

import android.util.Base64
import java.security.KeyFactory
import java.security.KeyStore
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import javax.security.auth.x500.X500Principal
import org.bouncycastle.asn1.pkcs.CertificationRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GateKeyStoreModuleTest {
    /**
     * Drops the PEM armor lines, joins the Base64 body and decodes it to DER.
     */
    private fun der(pem: String): ByteArray = Base64.decode(pem.lines().filterNot { it.startsWith("-----") }.joinToString(""), Base64.DEFAULT)

    @Test
    fun createsAnRsaKeyAndASignedCsrForTheDevice() {
        val result = GateHost().call("GateKeyStore", "createDeviceKey", "gate-07", "operator-key").map
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der(result.getString("publicKeyPem")!!))) as RSAPublicKey
        val csr = CertificationRequest.getInstance(der(result.getString("csrPem")!!))
        val info = csr.certificationRequestInfo

        assertEquals("operator-key", result.getString("keyAlias"))
        // Holds whether the module asks for 2048 bits or leaves the size unset, since the stub
        // then uses 2048.
        assertEquals(2048, publicKey.modulus.bitLength())
        // X500Principal equality compares the encoded names, so the subject built from the device
        // id must match CN=gate-07 exactly.
        assertEquals(X500Principal("CN=gate-07"), X500Principal(info.subject.encoded))
        assertArrayEquals(publicKey.encoded, info.subjectPublicKeyInfo.encoded)
        // 1.2.840.113549.1.1.11 is the standard identifier of sha256WithRSAEncryption, matching
        // the verifier below.
        assertEquals("1.2.840.113549.1.1.11", csr.signatureAlgorithm.algorithm.id)
        val signature = Signature.getInstance("SHA256withRSA").apply {
            initVerify(publicKey)
            update(info.encoded)
        }
        assertTrue(signature.verify(csr.signature.bytes))
    }

    @Test
    fun deletesTheDeviceKeyAndAMissingOne() {
        val host = GateHost()
        host.call("GateKeyStore", "createDeviceKey", "gate-08", "retired-key")
        // The second delete meets a missing alias and still resolves null rather than rejecting.
        repeat(2) {
            val deleted = host.call("GateKeyStore", "deleteDeviceKey", "retired-key")
            assertTrue(deleted.settled && deleted.code == null)
            assertNull(deleted.value)
        }
        assertFalse(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("retired-key"))
    }

    @Test
    fun rejectsADeviceIdThatMakesAMalformedName() {
        // The comma turns CN=a,b into two name parts, and b has no attribute type, so key creation
        // rejects.
        assertEquals("KEYSTORE_CREATE_FAILED", GateHost().call("GateKeyStore", "createDeviceKey", "a,b", "bad-key").code)
    }
}
