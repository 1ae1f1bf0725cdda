// Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a JCE provider under that
// name that keeps AES keys in memory, so EncryptedSharedPreferences (MasterKeys and Tink) works.
// The test set-up and the launcher install it; the app's own code never does.
package stubs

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

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "In-memory AndroidKeyStore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class AesGenerator : KeyGeneratorSpi() {
        // A KeyGenParameterSpec, read by reflection so any sandbox's copy of the class fits.
        private var spec: AlgorithmParameterSpec? = null
        private var random: SecureRandom? = null
        override fun engineInit(random: SecureRandom?) { this.random = random }
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params
            this.random = random
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) { this.random = random }
        /**
         * Purposes and block modes in the spec are ignored and the key's bytes are readable,
         * unlike a device keystore key, which enforces them and exposes none.
         */
        override fun engineGenerateKey(): SecretKey {
            val generator = KeyGenerator.getInstance("AES", "SunJCE")
            val size = (spec?.let { it.javaClass.getMethod("getKeySize").invoke(it) as Int })?.takeIf { it > 0 } ?: 256
            if (random != null) generator.init(size, random) else generator.init(size)
            val alias = spec?.let { it.javaClass.getMethod("getKeystoreAlias").invoke(it) as String }
            return generator.generateKey().also { key -> if (alias != null) keys[alias] = key }
        }
    }

    companion object {
        /**
         * Keys live only in this process-wide map, shared by every Store and lost when the process
         * ends, unlike the device keystore, which keeps them across restarts.
         */
        private val keys = java.util.concurrent.ConcurrentHashMap<String, SecretKey>()

        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
