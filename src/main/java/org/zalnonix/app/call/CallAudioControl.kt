package org.zalnonix.app.call

/** Owns Android call audio during one tgcalls call. */
interface CallAudioControl {
    /**
     * True from start() until stop(), even when playback failed to open; it does not mean a stream
     * is playing.
     */
    val running: Boolean
    /** Failure from an already-running capture or playback worker. */
    var onFailure: ((String) -> Unit)?

    /**
     * Starts playback and, with permission, capture. Returns null, or a
     * status naming what failed to open. A failed worker open returns a
     * status but never starts its worker.
     */
    fun start(): String?

    /** Opens the microphone after runtime permission is granted. */
    fun enableMic(): String?

    /** Blocks until workers stop; the owner must not call it from them. */
    fun stop()
}
