/*
 * Generates an RSA signing key inside the Android Keystore and gives JavaScript its PEM public key
 * plus a PKCS#10 certificate request built by hand in DER. createDeviceKey drives the flow:
 * createKeyPair makes the key, createCertificateSigningRequest assembles and signs the request
 * body, and pem wraps both results. Each der* helper returns one complete tag-length-value
 * element, so elements nest by feeding one helper's output into derSequence. deleteDeviceKey
 * removes the entry under the same alias, and no state is kept between calls.
 */
package com.galrinix.gatemobile.operator

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature

import javax.security.auth.x500.X500Principal

class GateKeyStoreModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "GateKeyStore"

    @ReactMethod
    fun createDeviceKey(deviceId: String, keyAlias: String, promise: Promise) {
        try {
            val keyPair = createKeyPair(keyAlias)
            val spki = keyPair.public.encoded
            val publicKey = pem("PUBLIC KEY", spki)
            val csr = pem("CERTIFICATE REQUEST", createCertificateSigningRequest(deviceId, keyPair))
            promise.resolve(Arguments.createMap().apply {
                putString("keyAlias", keyAlias)
                putString("publicKeyPem", publicKey)
                putString("csrPem", csr)
            })
        } catch (error: Exception) {
            // Any exception from the steps above rejects with this code, including one from
            // X500Principal when the deviceId cannot be parsed as a name; error.message can be
            // null.
            promise.reject("KEYSTORE_CREATE_FAILED", error.message, error)
        }
    }

    @ReactMethod
    fun deleteDeviceKey(keyAlias: String, promise: Promise) {
        try {
            KeyStore.getInstance("AndroidKeyStore").apply {
                load(null)
                // A missing alias is not an error, so deleting twice still resolves null.
                if (containsAlias(keyAlias)) deleteEntry(keyAlias)
            }
            promise.resolve(null)
        } catch (error: Exception) {
            promise.reject("KEYSTORE_DELETE_FAILED", error.message, error)
        }
    }

    private fun createKeyPair(keyAlias: String): KeyPair {
        // The private key stays in the keystore, and this spec allows only SHA-256 with PKCS#1
        // v1.5 padding, so the request must be signed with SHA256withRSA.
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
        generator.initialize(
            KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
            )
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .setKeySize(2048)
                .build(),
        )
        return generator.generateKeyPair()
    }

    // PKCS#10 request: CertificationRequestInfo, algorithm identifier, signature
    private fun createCertificateSigningRequest(deviceId: String, keyPair: KeyPair): ByteArray {
        val subject = x500Name("CN=$deviceId")
        val spki = keyPair.public.encoded
        // Version 0 encodes as 02 01 00 because BigInteger.ZERO.toByteArray() is a single zero
        // byte; the empty [0] element encodes as A0 00.
        val certificationRequestInfo = derSequence(
            derInteger(BigInteger.ZERO),
            subject,
            spki,
            derTagged(0, byteArrayOf()),
        )
        val signature = Signature.getInstance("SHA256withRSA")
        signature.initSign(keyPair.private)
        signature.update(certificationRequestInfo)
        val signatureBytes = signature.sign()
        // The signature covers exactly these certificationRequestInfo bytes, so they are reused
        // unchanged in the outer sequence.
        return derSequence(
            certificationRequestInfo,
            sha256WithRsaAlgorithmIdentifier(),
            derBitString(signatureBytes),
        )
    }

    private fun x500Name(name: String): ByteArray {
        return X500Principal(name).encoded
    }

    private fun sha256WithRsaAlgorithmIdentifier(): ByteArray {
        return derSequence(derOid("1.2.840.113549.1.1.11"), derNull())
    }

    private fun pem(label: String, der: ByteArray): String {
        // A 300-character Base64 body becomes four 64-character lines and one 44-character line.
        val body = Base64.encodeToString(der, Base64.NO_WRAP).chunked(64).joinToString("\n")
        return "-----BEGIN $label-----\n$body\n-----END $label-----"
    }

    private fun derSequence(vararg values: ByteArray): ByteArray {
        val body = ArrayList<Byte>()
        values.forEach { body.addAll(it.toList()) }
        return der(0x30, body.toByteArray())
    }

    private fun derTagged(tag: Int, value: ByteArray): ByteArray {
        return der(0xa0 + tag, value)
    }

    private fun derNull(): ByteArray {
        return byteArrayOf(0x05, 0x00)
    }

    private fun derInteger(value: BigInteger): ByteArray {
        return der(0x02, value.toByteArray())
    }

    private fun derBitString(value: ByteArray): ByteArray {
        // The leading zero byte is the count of unused bits in the last byte, which is zero
        // because the signature is whole bytes.
        return der(0x03, byteArrayOf(0x00) + value)
    }

    // First two arcs share one byte; the rest are base-128 with continuation bits
    private fun derOid(oid: String): ByteArray {
        val parts = oid.split(".").map { it.toLong() }
        val body = ArrayList<Byte>()
        // Example: arcs 1 and 2 give 1 * 40 + 2 = 42, one byte 0x2a.
        body.add((parts[0] * 40 + parts[1]).toByte())
        parts.drop(2).forEach { part ->
            var value = part
            val stack = mutableListOf<Int>()
            stack.add((value and 0x7f).toInt())
            value = value shr 7
            while (value > 0) {
                // Higher 7-bit groups are prepended with the top bit set; for 840 the low group is
                // 0x48 and 840 shr 7 = 6 becomes 0x86, giving 86 48.
                stack.add(0, ((value and 0x7f) or 0x80).toInt())
                value = value shr 7
            }
            stack.forEach { body.add(it.toByte()) }
        }
        return der(0x06, body.toByteArray())
    }

    private fun der(tag: Int, value: ByteArray): ByteArray {
        return byteArrayOf(tag.toByte()) + derLength(value.size) + value
    }

    private fun derLength(length: Int): ByteArray {
        if (length < 0x80) return byteArrayOf(length.toByte())
        val bytes = ArrayList<Byte>()
        var value = length
        while (value > 0) {
            bytes.add(0, (value and 0xff).toByte())
            value = value shr 8
        }
        // Long form: the first byte is 0x80 plus the count of length bytes that follow, so a
        // length of 300 encodes as 82 01 2C.
        return byteArrayOf((0x80 or bytes.size).toByte()) + bytes.toByteArray()
    }
}
