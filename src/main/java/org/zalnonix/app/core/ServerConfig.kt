package org.zalnonix.app.core

import android.content.Context
import com.google.protobuf.ByteString
import java.io.File
import mytg.api.v1.Api

// The server the app talks to. DebugServerOverride may supply a different
// configuration; otherwise the defaults are used.
internal class ServerConfig(
    val url: String = "",
    val serverId: String = "",
    val testCaPem: ByteArray? = null,
    // KDF cost profile forwarded to the core; empty leaves the core's default.
    val kdfProfile: String = "",
) {
    /**
     * Returns serialized OpenConfig bytes. Empty url and serverId are sent as empty strings.
     * testCaPem is set only when present, because protobuf setters reject null.
     */
    fun toOpenConfig(dataDir: File): ByteArray =
        Api.OpenConfig.newBuilder()
            .setDataDir(dataDir.absolutePath)
            .setServerUrl(url)
            .setServerId(serverId)
            .setKdfProfile(kdfProfile)
            .apply { this@ServerConfig.testCaPem?.let { setTestCaPem(ByteString.copyFrom(it)) } }
            .build()
            .toByteArray()

    companion object {
        // The debug override when one is present, else the defaults.
        fun load(context: Context): ServerConfig =
            DebugServerOverride.load(context) ?: ServerConfig()
    }
}
