// Stands in for the device's AndroidKeyStore, which Robolectric lacks and SecureCredentialStore's MasterKey needs:
// an in-memory JCA provider of that name, installed by StandIns.start() before the app creates SecureCredentialStore.
package br.com.qualalia.email.stubs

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
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/** In-memory JCA provider named "AndroidKeyStore": KeyStore + AES KeyGenerator, enough for MasterKey + EncryptedSharedPreferences. */
object FakeAndroidKeyStore {
    /**
     * Keys live only in this map, and uninstall() clears it, whereas AndroidKeyStore keeps them
     * across app restarts.
     */
    private val keys = ConcurrentHashMap<String, Key>()

    fun install() {
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "fake AndroidKeyStore for JVM tests") {
            init {
                put("KeyStore.AndroidKeyStore", Store::class.java.name)
                // Only a KeyStore and an AES KeyGenerator are registered, while the real
                // AndroidKeyStore provider also offers RSA and EC key-pair generators and HMAC key
                // generators.
                put("KeyGenerator.AES", AesGenerator::class.java.name)
            }
        })
    }

    fun uninstall() { Security.removeProvider("AndroidKeyStore"); keys.clear() }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    class AesGenerator : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineGenerateKey(): SecretKey {
            val bytes = ByteArray(spec.keySize / 8).also { SecureRandom().nextBytes(it) }
            // The key is a plain SecretKeySpec with readable bytes, and only the spec's keySize
            // and alias are used; AndroidKeyStore keys cannot be extracted and are limited to the
            // spec's purposes and modes.
            return SecretKeySpec(bytes, "AES").also { keys[spec.keystoreAlias] = it }
        }
    }
}
