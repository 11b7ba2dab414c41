// Stands for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks: a key store of
// aliases holding AES keys and an AES key generator that takes a KeyGenParameterSpec (this host has
// no StrongBox, so a StrongBox-backed request fails as it does on such a device). The cipher work
// stays with the JDK: the keys are plain AES SecretKeySpecs.
package org.zalnonix.host

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.ProviderException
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

object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"

    /** Registers the provider once per JVM (a provider from an earlier sandbox stays in place). */
    @JvmStatic
    @Synchronized
    fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(KeystoreProvider())
    }

    private class KeystoreProvider : Provider(NAME, "1.0", "AndroidKeyStore stand-in") {
        /** The device key store: alias to key, for the JVM's lifetime. */
        val aliases = ConcurrentHashMap<String, SecretKey>()

        init {
            putService(Svc(this, "KeyStore", NAME) { StoreSpi(aliases) })
            putService(Svc(this, "KeyGenerator", "AES") { AesGenSpi(aliases) })
        }
    }

    private class Svc(p: Provider, type: String, alg: String, private val make: () -> Any) :
        Provider.Service(p, type, alg, alg, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    private class StoreSpi(private val keys: MutableMap<String, SecretKey>) : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            keys[alias] = key as? SecretKey ?: throw java.security.KeyStoreException("only secret keys")
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    private class AesGenSpi(private val keys: MutableMap<String, SecretKey>) : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var strongBox = false
        private var random = SecureRandom()

        // The spec class belongs to the test's sandbox loader, so it is read by reflection.
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params ?: throw java.security.InvalidAlgorithmParameterException("spec required")
            fun read(name: String): Any? = spec.javaClass.getMethod(name).invoke(spec)
            alias = read("getKeystoreAlias") as String
            bits = (read("getKeySize") as Int).takeIf { it > 0 } ?: 256
            strongBox = read("isStrongBoxBacked") as Boolean
            if (random != null) this.random = random
        }

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("a KeyGenParameterSpec is required")

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("a KeyGenParameterSpec is required")

        override fun engineGenerateKey(): SecretKey {
            val a = alias ?: throw IllegalStateException("not initialised")
            if (strongBox) throw ProviderException("StrongBox unavailable")
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            keys[a] = key
            return key
        }
    }
}
