/*
 * All generators and stores share one static entries map, so keys outlive a GateHost and carry
 * from one test to the next.
 */
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the device's hardware-backed AndroidKeyStore, which Robolectric does not have: a JCA
 * provider under that name whose RSA keys are made in software and held in memory for the life of
 * the process. It offers what the app calls: a KeyPairGenerator taking a KeyGenParameterSpec (its
 * alias and key size) and a KeyStore with load(null), containsAlias and deleteEntry over the same
 * entries.
 */
class AndroidKeyStoreProvider : Provider(NAME, "1.0", "In-memory software stand-in for AndroidKeyStore") {
    init {
        put("KeyPairGenerator.RSA", Generator::class.java.name)
        put("KeyStore.$NAME", Store::class.java.name)
    }

    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) {
            throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
        }

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
        }

        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("Generator not initialized")
            val software = KeyPairGenerator.getInstance("RSA", "SunRsaSign")
            // KeyGenParameterSpec reports -1 when no size was set; the platform then uses 2048.
            software.initialize(if (spec.keySize > 0) spec.keySize else 2048)
            // Only the alias and key size are read from the spec, unlike the platform, which
            // limits the key to the spec's purposes, digests and paddings.
            return software.generateKeyPair().also { entries[spec.keystoreAlias] = it }
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit

        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)

        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }

        /**
         * Returns the software private key, whose encoded bytes can be read, whereas platform
         * AndroidKeyStore private keys give null from getEncoded.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.private

        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(entries.keys)

        override fun engineSize(): Int = entries.size

        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)

        // The stand-in keeps keys only: no certificates, no imported entries, nothing stored to a stream.
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

        override fun engineGetCertificate(alias: String): Certificate? = null

        override fun engineGetCreationDate(alias: String): Date? = null

        override fun engineIsCertificateEntry(alias: String): Boolean = false

        override fun engineGetCertificateAlias(cert: Certificate): String? = null

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()

        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val entries = ConcurrentHashMap<String, KeyPair>()

        /** Puts the provider in place as the platform's is on a device; a second call replaces it. */
        fun install() {
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreProvider())
        }
    }
}
