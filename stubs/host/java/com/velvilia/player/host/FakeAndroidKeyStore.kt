// Stand-in for the device's Android keystore: a JCA provider named "AndroidKeyStore" (an in-memory AES key store)
// so that MasterKey and EncryptedSharedPreferences work under Robolectric; values stay encrypted.
package com.velvilia.player.host

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Registers a JCA provider whose KeyStore and AES KeyGenerator share the keys map: a key generated
 * under a KeyGenParameterSpec alias is then found by that alias in the store.
 */
object FakeAndroidKeyStore {
    val keys = java.util.concurrent.ConcurrentHashMap<String, SecretKey>()
    /** Replaces a provider left by another sandbox, whose classes would not match this one's. */
    fun install() {
        if (Security.getProvider("AndroidKeyStore")?.javaClass != P::class.java) {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(P())
        }
    }
    class P : Provider("AndroidKeyStore", "1.0", "fake") {
        init {
            put("KeyStore.AndroidKeyStore", Store::class.java.name)
            put("KeyGenerator.AES", Gen::class.java.name)
        }
    }
    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCreationDate(alias: String?): Date = Date()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key as SecretKey }
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String?) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }
    class Gen : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        override fun engineGenerateKey(): SecretKey {
            // Unlike Android, whose keystore keys expose no encoded bytes, this makes a plain
            // SunJCE key and ignores the spec except its size and alias.
            val g = KeyGenerator.getInstance("AES", "SunJCE"); g.init(spec?.keySize?.takeIf { it > 0 } ?: 256)
            return g.generateKey().also { k -> spec?.keystoreAlias?.let { keys[it] = k } }
        }
    }
}
