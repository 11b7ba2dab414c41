package org.zalnonix.app.core

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import java.io.File
import java.io.IOException
import java.security.KeyStore
import java.security.ProviderException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.zalnonix.mobile.SecretStore

// SecretStore backed by AndroidKeyStore. Each secret name gets its own AES/GCM
// key under the alias `aliasPrefix + name`; the encrypted blobs live in `dir`,
// one file per secret:
//
//   version u8    0x02
//   ivLen   u8    1..255
//   iv      [ivLen]   random GCM IV per write
//   ciphertext + tag    AES/GCM/NoPadding, 16-byte tag
//
// AAD = alias bytes + version. Reads never mutate. Writes go through a synced
// temp file and a rename. Secret names are restricted to NAME_RE, so a name
// cannot point outside `dir`.
internal class KeystoreSecretStore(
    private val dir: File,
    private val aliasPrefix: String = DEFAULT_ALIAS_PREFIX,
) : SecretStore {
    private val ks: KeyStore by lazy {
        KeyStore.getInstance(PROVIDER).apply { load(null) }
    }

    @Synchronized
    override fun get(name: String): ByteArray? {
        val f = fileFor(name)
        if (!f.exists()) return null
        val blob = f.readBytes()
        try {
            // Format and length checks run before the key lookup, so a truncated or foreign file
            // fails as "secret file corrupt" without touching the Keystore.
            val ivLen = ivLength(blob)
            val key = (ks.getKey(alias(name, aliasPrefix), null) as? SecretKey)
                ?: throw IOException("keystore key missing")
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The IV is read in place from offset 2; the tag length is given in bits, so 16 bytes
            // becomes 128.
            cipher.init(
                Cipher.DECRYPT_MODE,
                key,
                GCMParameterSpec(GCM_TAG_BYTES * 8, blob, 2, ivLen),
            )
            // Must match the AAD used by set. A blob copied to another name's file, or a blob with
            // another version byte, fails the tag check.
            cipher.updateAAD(aad(name, aliasPrefix))
            // doFinal returns a fresh array; the blob's own copy is zeroised below.
            return cipher.doFinal(blob, 2 + ivLen, blob.size - 2 - ivLen)
        } finally {
            // Runs on every path, including a failed tag check, so the ciphertext copy never
            // outlives the call.
            blob.fill(0)
        }
    }

    @Synchronized
    override fun set(name: String, value: ByteArray) {
        // Nullable so that the finally block zeroes only buffers that were actually allocated.
        var blob: ByteArray? = null
        var encoded: ByteArray? = null
        try {
            val f = fileFor(name)
            val keyAlias = alias(name, aliasPrefix)
            // Reuse the existing key on overwrite; every encryption gets a fresh
            // random IV. A permanently invalidated key is recreated here rather
            // than failing every future write.
            val cipher = Cipher.getInstance(TRANSFORMATION)
            try {
                cipher.init(
                    Cipher.ENCRYPT_MODE,
                    (ks.getKey(keyAlias, null) as? SecretKey) ?: generateKey(keyAlias),
                )
            } catch (lost: KeyPermanentlyInvalidatedException) {
                // The stale entry is removed first so that generateKey creates a new entry under
                // the same alias.
                deleteKey(keyAlias)
                cipher.init(Cipher.ENCRYPT_MODE, generateKey(keyAlias))
            }
            cipher.updateAAD(aad(name, aliasPrefix))
            // The IV is read only after init. The key requires randomized encryption, so the
            // provider chooses the IV, not this code.
            val iv = cipher.iv
            blob = cipher.doFinal(value)
            // Example: a 12-byte IV and a 5-byte value give 21 bytes of ciphertext and tag, so the
            // blob is 2 + 12 + 21 = 35 bytes.
            encoded = encodeBlob(iv, blob)
            writeDurably(f, encoded)
        } finally {
            // Zero the sensitive buffers on every path, including a failed write.
            value.fill(0)
            blob?.fill(0)
            encoded?.fill(0)
        }
    }

    private fun deleteKey(keyAlias: String) {
        if (ks.containsAlias(keyAlias)) ks.deleteEntry(keyAlias)
    }

    // Write `data` to `f` via a synced temp file + rename, then drop the temp.
    // Any failure (temp write, fsync, or rename) propagates and deletes the
    // temp; get only reads `f`, so a half-written temp is never read.
    private fun writeDurably(f: File, data: ByteArray) {
        dir.mkdirs()
        // NAME_RE excludes '.', so "name.tmp" can never be another secret's file.
        val tmp = File(dir, "${f.name}.tmp")
        try {
            tmp.outputStream().use { out ->
                out.write(data)
                out.flush()
                // Data reaches the disk before the rename, so the new name never points at
                // unsynced content.
                out.fd.sync()
            }
            if (!tmp.renameTo(f)) throw IOException("rename secret file failed")
        } catch (t: Throwable) {
            tmp.delete()
            throw t
        }
        tmp.delete()
    }

    @Synchronized
    override fun delete(name: String) {
        val f = fileFor(name)
        // Forgetting a credential revokes its entry too: a later recreation
        // must not silently reuse key material that outlived the secret.
        deleteKey(alias(name, aliasPrefix))
        if (f.exists() && !f.delete()) throw IOException("delete secret file failed")
    }

    private fun fileFor(name: String): File {
        // The regex allows only letters, digits, '_' and '-', with 1 to 64 characters. This rules
        // out '/', '..' and the empty name.
        require(NAME_RE.matches(name)) { "invalid secret name" }
        return File(dir, name)
    }

    private fun generateKeySpec(keyAlias: String, strongBox: Boolean): KeyGenParameterSpec {
        val b = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
        // setUnlockedDeviceRequired and StrongBox both need API 28. On older devices neither is
        // applied.
        if (Build.VERSION.SDK_INT >= 28) {
            b.setUnlockedDeviceRequired(true)
            if (strongBox) b.setIsStrongBoxBacked(true)
        }
        // No setUserAuthenticationRequired: the key is usable without user
        // authentication.
        return b.build()
    }

    private fun generateKey(keyAlias: String): SecretKey {
        val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER)
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                // When no StrongBox is available, this throws ProviderException and generation
                // falls back below.
                kg.init(generateKeySpec(keyAlias, strongBox = true))
                return kg.generateKey()
            } catch (e: ProviderException) {
                // No StrongBox: drop any partial entry and fall back to a
                // non-StrongBox key.
                deleteKey(keyAlias)
            }
        }
        kg.init(generateKeySpec(keyAlias, strongBox = false))
        return kg.generateKey()
    }

    companion object {
        private const val PROVIDER = "AndroidKeyStore"
        private const val TRANSFORMATION =
            "${KeyProperties.KEY_ALGORITHM_AES}/${KeyProperties.BLOCK_MODE_GCM}/" +
                KeyProperties.ENCRYPTION_PADDING_NONE
        private const val FORMAT_VERSION: Byte = 2
        private const val GCM_TAG_BYTES = 16
        private val NAME_RE = Regex("[A-Za-z0-9_-]{1,64}")

        // Default Keystore alias prefix; a store may pass its own so that keys
        // of different stores never share an alias.
        const val DEFAULT_ALIAS_PREFIX = "mytg-hw-"

        fun alias(name: String, prefix: String = DEFAULT_ALIAS_PREFIX) = "$prefix$name"

        internal fun aad(name: String, prefix: String = DEFAULT_ALIAS_PREFIX): ByteArray =
            alias(name, prefix).toByteArray(Charsets.UTF_8) + FORMAT_VERSION

        internal fun encodeBlob(iv: ByteArray, ct: ByteArray): ByteArray {
            // The length has to fit the single ivLen byte, and zero is rejected.
            require(iv.size in 1..255) { "bad iv length" }
            val out = ByteArray(2 + iv.size + ct.size)
            out[0] = FORMAT_VERSION
            out[1] = iv.size.toByte()
            iv.copyInto(out, 2)
            ct.copyInto(out, 2 + iv.size)
            return out
        }

        internal fun ivLength(blob: ByteArray): Int {
            if (blob.size < 2 || blob[0] != FORMAT_VERSION) throw IOException("secret file corrupt")
            // Masked to read the byte unsigned, so lengths 128..255 do not turn negative.
            val ivLen = blob[1].toInt() and 0xFF
            // Even an empty secret has a 16-byte tag, so anything shorter than header, IV and tag
            // is corrupt.
            if (ivLen == 0 || blob.size < 2 + ivLen + GCM_TAG_BYTES) {
                throw IOException("secret file corrupt")
            }
            return ivLen
        }
    }
}
