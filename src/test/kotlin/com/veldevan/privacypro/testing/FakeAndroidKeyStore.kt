/*
 * Backs the "AndroidKeyStore" provider name with one process-wide map from alias to key. install
 * registers a provider whose KeyStore and AES KeyGenerator services point at the two nested
 * classes by class name, so the security framework creates them reflectively through their public
 * no-argument constructors. AesGenerator writes every key it makes into the map, and every Store
 * instance reads that same map, so a key generated by alias can be read back by alias from any
 * KeyStore opened afterwards. Nothing is persisted, so keys last only as long as the JVM.
 */
package com.veldevan.privacypro.testing

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * An in-memory "AndroidKeyStore" provider for Robolectric, which has no Keystore: enough for
 * MasterKeys.getOrCreate and EncryptedSharedPreferences (AES keys made by alias, read back by alias).
 */
object FakeAndroidKeyStore {
    /**
     * Shared by all Store and AesGenerator instances; a concurrent map, so lookups and writes from
     * different threads need no further locking.
     */
    private val keys = ConcurrentHashMap<String, Key>()

    /** Registers the provider once per JVM; later calls do nothing. */
    @Synchronized
    fun install() {
        // The name check makes repeat calls do nothing, even when another provider of that name
        // was added first; @Synchronized stops two concurrent first calls from both adding one.
        if (Security.getProvider("AndroidKeyStore") != null) return
        Security.addProvider(object : Provider("AndroidKeyStore", 1.0, "in-memory stand-in for tests") {
            init {
                // The values are class names, resolved when
                // KeyStore.getInstance("AndroidKeyStore") or KeyGenerator.getInstance("AES",
                // "AndroidKeyStore") is called.
                put("KeyStore.AndroidKeyStore", Store::class.java.name)
                put("KeyGenerator.AES", AesGenerator::class.java.name)
            }
        })
    }

    /** KeyStoreSpi over the shared map; certificates are not kept, only secret keys. */
    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * No creation time is recorded, so any present alias reports the current time.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        /**
         * Password and chain are ignored; a second entry under the same alias replaces the first
         * key.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("encoded keys are not supported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("certificates are not supported")
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * Enumerates a copy of the aliases, so later removals do not change an enumeration already
         * handed out.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Store and load do nothing, so the KeyStore.load(null) call required before use succeeds
         * and the map keeps its keys.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    /** Makes a random AES key of the spec's size and files it under the spec's alias. */
    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        /**
         * Replaced by the caller's SecureRandom whenever engineInit receives a non-null one.
         */
        private var random: SecureRandom = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("a KeyGenParameterSpec is required")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Only initialisation with a KeyGenParameterSpec is accepted; any other spec, and the
            // size-only or random-only overloads, throw.
            spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("KeyGenParameterSpec expected")
            if (random != null) this.random = random
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("a KeyGenParameterSpec is required")

        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialised")
            // An unset size falls back to 256 bits; a spec of 128 bits gives 128 / 8 = 16 random
            // bytes.
            val size = if (s.keySize > 0) s.keySize else 256
            val key = SecretKeySpec(ByteArray(size / 8).also { random.nextBytes(it) }, "AES")
            // Filing under the alias is what lets a later getKey(alias) find the key; generating
            // again under an existing alias overwrites it.
            keys[s.keystoreAlias] = key
            return key
        }
    }
}
