package org.zalnonix.app.core

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.security.KeyStore
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.zalnonix.host.HostRunner

@RunWith(HostRunner::class)
class KeystoreSecretStoreTest {
    private val dir: File = Files.createTempDirectory("secrets").toFile()
    private val prefix = "test-${System.nanoTime()}-"
    private val store = KeystoreSecretStore(dir, prefix)

    @Test fun roundTripOverwriteAndDelete() {
        val value = byteArrayOf(1, 2, 3)
        store.set("db_key", value)
        assertArrayEquals(ByteArray(3), value) // the caller's buffer is wiped
        assertArrayEquals(byteArrayOf(1, 2, 3), store.get("db_key"))
        store.set("db_key", byteArrayOf(9))
        assertArrayEquals(byteArrayOf(9), store.get("db_key"))
        store.delete("db_key")
        assertNull(store.get("db_key"))
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        assertFalse(ks.containsAlias(KeystoreSecretStore.alias("db_key", prefix)))
    }

    @Test fun corruptOrForeignBlobsAreRefused() {
        File(dir.apply { mkdirs() }, "short").writeBytes(byteArrayOf(2, 12, 0, 0))
        assertThrows(IOException::class.java) { store.get("short") }
        File(dir, "version").writeBytes(ByteArray(40).also { it[1] = 12 })
        assertThrows(IOException::class.java) { store.get("version") }
        // A blob moved to another name's file fails the tag check (its AAD names the other alias).
        store.set("a", byteArrayOf(5))
        store.set("b", byteArrayOf(6))
        File(dir, "a").copyTo(File(dir, "b"), overwrite = true)
        assertThrows(AEADBadTagException::class.java) { store.get("b") }
        // Another store's blob under the same name was sealed with another key.
        val other = File(Files.createTempDirectory("other").toFile(), "a")
        KeystoreSecretStore(other.parentFile, "$prefix-other-").set("a", byteArrayOf(7))
        other.copyTo(File(dir, "a"), overwrite = true)
        assertThrows(AEADBadTagException::class.java) { store.get("a") }
        assertThrows(IllegalArgumentException::class.java) { store.get("../a") }
    }
}
