package org.zalnonix.app.ui.media

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import kotlin.math.max
import org.zalnonix.app.call.CallAudio

/** Records a voice message as 48 kHz mono 16-bit PCM; [onDone] gets it when stopped with send. */
internal class VoiceRecorder(private val onDone: (ByteArray) -> Unit) {
    private var rec: AudioRecord? = null
    private var thread: Thread? = null
    @Volatile private var stopping = false
    private val out = ByteArrayOutputStream()

    /** Starts recording (the caller holds the microphone permission); false when the microphone cannot be opened. */
    @SuppressLint("MissingPermission")
    fun start(): Boolean {
        if (rec != null) return true
        val min = AudioRecord.getMinBufferSize(CallAudio.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (min <= 0) return false
        val r = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, CallAudio.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, max(min, CallAudio.FRAME_BYTES * 4))
        } catch (e: Exception) {
            return false
        }
        if (r.state != AudioRecord.STATE_INITIALIZED) { r.release(); return false }
        r.startRecording()
        out.reset()
        stopping = false
        rec = r
        thread = Thread({
            val buf = ByteArray(CallAudio.FRAME_BYTES)
            // Blocking reads pace the loop; a read error ends it.
            while (!stopping) {
                val n = r.read(buf, 0, buf.size)
                if (n < 0) break
                synchronized(out) { out.write(buf, 0, n) }
            }
        }, "mytg-voice-in").apply { start() }
        return true
    }

    /** Stops recording; with [send] the recorded PCM goes to onDone. A no-op while not recording. */
    fun stop(send: Boolean) {
        val r = rec ?: return
        rec = null
        stopping = true
        thread?.join(500)
        thread = null
        r.stop()
        r.release()
        val pcm = synchronized(out) { out.toByteArray().also { out.reset() } }
        if (send) onDone(pcm)
    }
}
