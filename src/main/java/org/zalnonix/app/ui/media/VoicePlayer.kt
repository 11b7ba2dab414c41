package org.zalnonix.app.ui.media

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.nio.ByteBuffer
import org.zalnonix.app.call.CallAudio

/** Plays one voice message's 48 kHz mono 16-bit PCM at a time through AudioTrack. */
internal object VoicePlayer {
    private var current: Playback? = null

    /** Stops what is playing, then plays [pcm]; [onDone] runs (on the player's thread) when it ends or is stopped. */
    @Synchronized
    fun play(id: String, pcm: ByteArray, onDone: () -> Unit) {
        stop()
        current = Playback(id, pcm, onDone).also { it.start() }
    }

    @Synchronized
    fun stop() {
        current?.halt()
        current = null
    }

    private class Playback(id: String, private val pcm: ByteArray, private val onDone: () -> Unit) : Thread("mytg-voice-$id") {
        @Volatile private var stopping = false

        fun halt() {
            stopping = true
            join(500)
        }

        override fun run() {
            try {
                val track = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setAudioFormat(AudioFormat.Builder().setSampleRate(CallAudio.SAMPLE_RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()
                try {
                    track.play()
                    val buf = ByteBuffer.wrap(pcm)
                    // A write that takes nothing (an error, or a host without audio) ends the loop.
                    while (!stopping && buf.hasRemaining()) {
                        if (track.write(buf, minOf(buf.remaining(), CallAudio.FRAME_BYTES), AudioTrack.WRITE_BLOCKING) <= 0) break
                    }
                    // Let the queued tail play out, at most as long as it lasts.
                    val frames = buf.position() / 2
                    val end = System.currentTimeMillis() + frames / (CallAudio.SAMPLE_RATE / 1000) + 200
                    while (!stopping && track.playbackHeadPosition < frames && System.currentTimeMillis() < end) sleep(20)
                } finally {
                    track.release()
                }
            } catch (e: Exception) {
                // An unplayable stream ends like a finished one.
            } finally {
                onDone()
            }
        }
    }
}
