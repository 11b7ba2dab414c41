package org.zalnonix.app.call

/**
 * The PCM exchange between the call audio workers and the call.
 *
 * Methods run on the audio worker threads.
 */
interface PcmPort {

    /**
     * Peer audio for playback, 16-bit mono little-endian, asked for as
     * [frames] samples. An empty array means nothing is ready yet.
     */
    fun audioPull(frames: Int): ByteArray

    /**
     * Accept one frame of your own voice: 16-bit, one channel, at
     * 48 000 Hz, 960 samples of it, 1 920 bytes. The array is reused
     * the next time the microphone fills, so nothing may keep a
     * reference past this return.
     */
    fun audioPush(pcmLE: ByteArray)
}
