// Stands for the native (Go) side of the org.zalnonix.mobile bindings: Robolectric shadows give the
// `native` methods of Mobile and Core their bodies, which hand the work to the stand-in core
// (StandInCore) known by its reference number. The binding files themselves stay as they are.
package org.zalnonix.standin

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.zalnonix.mobile.Core
import org.zalnonix.mobile.EventHandler
import org.zalnonix.mobile.Mobile
import org.zalnonix.mobile.SecretStore

@Implements(Mobile::class)
class ShadowMobile {
    companion object {
        @JvmStatic @Implementation
        fun _init() {}

        @JvmStatic @Implementation
        fun newCore(configJSON: ByteArray?, store: SecretStore?, handler: EventHandler?): Core =
            Core(configJSON, store, handler)

        @JvmStatic @Implementation
        fun newCoreWithBackend(configJSON: ByteArray?, store: SecretStore?, handler: EventHandler?, backend: String?): Core =
            Core(configJSON, store, handler, backend)
    }
}

@Implements(Core::class)
class ShadowCore {
    @RealObject
    private lateinit var real: Core

    private val core: StandInCore
        get() = StandInCore.byRef(Core::class.java.getDeclaredField("refnum").apply { isAccessible = true }.getInt(real))

    @Implementation
    fun close() { core.close() }

    @Implementation
    fun call(reqJSON: ByteArray?): ByteArray = core.call(reqJSON ?: ByteArray(0))

    @Implementation
    fun audioPush(pcm16Mono48k: ByteArray?) { if (pcm16Mono48k != null) core.audioPush(pcm16Mono48k) }

    @Implementation
    fun audioPull(maxFrames: Long): ByteArray = core.audioPull(maxFrames)

    companion object {
        @JvmStatic @Implementation
        fun __NewCore(configJSON: ByteArray?, store: SecretStore?, handler: EventHandler?): Int =
            StandInCore.open(configJSON, store, handler).ref

        @JvmStatic @Implementation
        fun __NewCoreWithBackend(configJSON: ByteArray?, store: SecretStore?, handler: EventHandler?, backend: String?): Int =
            StandInCore.open(configJSON, store, handler).ref
    }
}
