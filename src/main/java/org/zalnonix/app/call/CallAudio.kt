package org.zalnonix.app.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.NoiseSuppressor
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import kotlin.math.max

/**
 * The phone's voice on a call: the mic going up and the live caller
 * coming down to the speaker or earpiece.
 *
 * Audio is exchanged through a [PcmPort] at 48 kHz mono s16le,
 * 960 samples (20 ms) a frame. Each direction runs on its own
 * worker thread.
 */
class CallAudio(context: Context, private val pcm: PcmPort) : CallAudioControl {
    /**
     * Called on the main thread when a running stream fails mid-call.
     */
    override var onFailure: ((String) -> Unit)? = null

    private val ctx = context.applicationContext
    private val am = ctx.getSystemService(AudioManager::class.java)
    private val main = Handler(Looper.getMainLooper())

    private var player: Worker? = null
    private var recorder: Worker? = null
    private var focus: AudioFocusRequest? = null

    /**
     * True from start() until stop(), even when the speaker failed to open, so stop() still
     * restores the mode and abandons focus.
     */
    override val running: Boolean get() = player != null

    /** Start both directions. Returns null, or the open failures
     * joined with "; "; a failed open leaves its stream released.
     * The microphone is skipped without a status when the permission
     * is missing. A second call while running is a no-op. */
    override fun start(): String? {
        // A repeated start() must not open a second pair of streams or request focus again.
        if (running) return null

        // Communication mode is set before any stream opens; stop() puts back MODE_NORMAL.
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(ATTRS)
            .build()
        am.requestAudioFocus(focus)
        // Kept so stop() abandons this same request.
        this.focus = focus

        val missing = mutableListOf<String>()

        // The speaker first, unconditionally.
        val out = Player()
        val fault = out.open()
        if (fault != null) {
            missing.add(fault)
        } else {
            out.begin()
        }
        // Stored even when open failed: its join() then has no thread and returns at once.
        player = out

        if (hasMicPermission()) {
            openRecorder()?.let { missing.add(it) }
        }

        // With both failing this reads "cannot open speaker; cannot open microphone".
        return missing.takeIf { it.isNotEmpty() }?.joinToString("; ")
    }

    /** Re-offer the microphone after it was absent at the start.
     * A no-op while not running, while already recording, or
     * without the permission. Null on success or a no-op,
     * a status when the open fails. */
    override fun enableMic(): String? =
        if (!running || recorder != null || !hasMicPermission()) null else openRecorder()

    /**
     * Stop both workers and release everything. Synchronous: it joins
     * the threads, each for a bounded time, before returning. Must not
     * be called from either worker. Guarded by [running], so a second
     * call, or one while not started, is a no-op.
     */
    override fun stop() {
        val out = player ?: return
        player = null
        val mic = recorder
        recorder = null

        // Both loops are asked to stop before either is joined, so they wind down together; with
        // each join bounded at 500 ms, stop() blocks at most about 1 s.
        mic?.halt()
        out.halt()
        // Recorder first, then the speaker.
        mic?.join()
        out.join()

        focus?.let { am.abandonAudioFocusRequest(it) }
        focus = null
        am.mode = AudioManager.MODE_NORMAL
    }

    private fun hasMicPermission(): Boolean =
        ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /** Open the recorder, set its worker running. Null on success. */
    private fun openRecorder(): String? {
        val mic = Recorder()
        // On failure [recorder] stays null, so a later enableMic() can try again.
        mic.open()?.let { return it }
        mic.begin()
        recorder = mic
        return null
    }

    /** A worker died mid-call. Only a still-running worker reports;
     * a stop() in progress flips [player]/[recorder] to null first, so
     * its own halt lands quietly. Crossed to main. */
    private fun fail(w: Worker, msg: String) {
        // The identity test runs when the post executes, not when it is queued, so a failure
        // queued just before stop() is also dropped.
        main.post { if (w === player || w === recorder) onFailure?.invoke(msg) }
    }

    /**
     * One PCM pump direction. [open] prepares the audio stream on
     * the thread that called `start`, so a permission or hardware
     * error comes back there and the call carries on without audio;
     * if it comes back null, [begin] starts the loop on its own pump
     * thread until [stop] joins it. `halt` only asks it to stop;
     * `join` waits for it before the stream underneath is freed.
     */
    private abstract inner class Worker(private val name: String) {
        /**
         * Volatile so the pump thread sees halt() from the caller's thread without locking.
         */
        @Volatile protected var stopping = false
        private var thread: Thread? = null

        abstract fun open(): String?

        protected abstract fun loop()

        fun begin() {
            thread = Thread({
                // setThreadPriority applies to the calling thread, so it must run inside the new
                // thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
                loop()
            }, name).apply { start() }
        }

        fun halt() {
            stopping = true
        }

        fun join() {
            val t = thread ?: return
            try {
                t.join(JOIN_TIMEOUT_MS)
            } catch (e: InterruptedException) {
                // Restores the interrupt flag for the caller instead of swallowing it.
                Thread.currentThread().interrupt()
            }
            // A worker still alive here keeps its stream; its loop's finally releases it whenever
            // it exits.
            if (t.isAlive) Log.w(TAG, "$name did not stop in time")
            thread = null
        }

        protected fun report(msg: String) = fail(this, msg)
    }

    /**
     * The microphone. Builds the audio stream on the calling thread,
     * then the loop fills one whole PCM frame at a time with blocking
     * reads and hands it to [PcmPort.audioPush].
     */
    private inner class Recorder : Worker("mytg-audio-in") {
        private var rec: AudioRecord? = null

        // Hardware effects bound to the session. They must live exactly
        // as long as the recorder, so they are held and released with it.
        private val effects = mutableListOf<AudioEffect>()

        override fun open(): String? {
            val minBuf = AudioRecord.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            // A missing or refusing mic returns a status instead of throwing.
            if (minBuf <= 0) return "microphone does not support 48 kHz mono"
            val mic = try {
                // The buffer is at least 4 frames: 1920 × 4 = 7680 bytes, 80 ms of audio.
                AudioRecord(
                    // VOICE_COMMUNICATION, not MIC, for the device's own
                    // voice processing.
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    max(minBuf, FRAME_BYTES * BUFFER_FRAMES),
                )
            } catch (e: Exception) {
                return "cannot open microphone"
            }
            // The constructor can return an uninitialised recorder without throwing; releasing it
            // frees the native side.
            if (mic.state != AudioRecord.STATE_INITIALIZED) {
                mic.release()
                return "cannot open microphone"
            }

            // Echo cancellation and noise suppression, where the HAL
            // offers them. Routine gaps, not failures.
            val session = mic.audioSessionId
            // An exception stops only the effects not yet created; those already in [effects] are
            // still released with the recorder.
            try {
                if (AcousticEchoCanceler.isAvailable()) {
                    AcousticEchoCanceler.create(session)?.let {
                        it.enabled = true
                        effects.add(it)
                    }
                }
                if (NoiseSuppressor.isAvailable()) {
                    NoiseSuppressor.create(session)?.let {
                        it.enabled = true
                        effects.add(it)
                    }
                }
            } catch (e: RuntimeException) {
                Log.w(TAG, "audio effect unavailable")
            }

            rec = mic
            return null
        }

        override fun loop() {
            val mic = rec ?: return
            // One buffer, refilled for every frame.
            val frame = ByteArray(FRAME_BYTES)
            try {
                try {
                    mic.startRecording()
                    // startRecording() can return without recording having begun; the state check
                    // turns that into a report.
                    if (mic.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                        report("cannot open microphone")
                        return
                    }
                    while (!stopping) {
                        // Fill the frame; a short read just loops until
                        // the frame is whole.
                        var got = 0
                        // The stop flag is checked between reads, so a halt waits for at most one
                        // blocking read.
                        while (got < frame.size && !stopping) {
                            val n = mic.read(frame, got, frame.size - got, AudioRecord.READ_BLOCKING)
                            // Negative values are error codes; zero just reads again.
                            if (n < 0) {
                                report("microphone stopped")
                                return
                            }
                            got += n
                        }
                        // Only a whole frame goes up. Never send a partial
                        // one; stopping mid-frame just drops it.
                        if (got == frame.size) pcm.audioPush(frame)
                    }
                } catch (e: Exception) {
                    report("microphone stopped")
                }
            } finally {
                // Our voice must not outlive the call in a freed array.
                frame.fill(0)
                // stop() may throw on a recorder that never started; it is swallowed so the
                // release below still runs.
                try { mic.stop() } catch (e: Exception) {}
                // Effects are bound to the session, so they go before the recorder that owns it.
                for (ef in effects) ef.release()
                effects.clear()
                mic.release()
                rec = null
            }
        }
    }

    /**
     * The speaker or earpiece. Builds the audio track on the calling
     * thread, then the loop writes whatever [PcmPort.audioPull] returns,
     * sleeping 20 ms when it returns nothing. The pacing is the
     * AudioTrack's blocking writes, which take as fast as the hardware
     * consumes.
     */
    private inner class Player : Worker("mytg-audio-out") {
        private var track: AudioTrack? = null

        override fun open(): String? {
            val minBuf = AudioTrack.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            if (minBuf <= 0) return "speaker does not support 48 kHz mono"

            // A buffer of several frames rides out short stalls.
            val out = try {
                // The same 4-frame floor as the recorder: 7680 bytes, 80 ms.
                AudioTrack.Builder()
                    .setAudioAttributes(ATTRS)
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build(),
                    )
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(max(minBuf, FRAME_BYTES * BUFFER_FRAMES))
                    .build()
            } catch (e: Exception) {
                return "cannot open speaker"
            }
            if (out.state != AudioTrack.STATE_INITIALIZED) {
                out.release()
                return "cannot open speaker"
            }
            track = out
            return null
        }

        override fun loop() {
            val out = track ?: return
            try {
                try {
                    out.play()
                    while (!stopping) {
                        // The returned array can be any length; it is written as is, not padded to
                        // 960 samples.
                        val frame = pcm.audioPull(FRAME)
                        if (frame.isEmpty()) {
                            // One frame period, so an idle peer costs about 50 wakeups a second.
                            Thread.sleep(20)
                            continue
                        }
                        // Write the frame as pulled, looping a short write
                        // until the whole frame is down.
                        var off = 0
                        while (off < frame.size && !stopping) {
                            val w = out.write(frame, off, frame.size - off)
                            if (w < 0) {
                                // The pulled peer audio is wiped on this early exit too; the
                                // finally never sees this array.
                                frame.fill(0)
                                report("speaker stopped")
                                return
                            }
                            off += w
                        }
                        frame.fill(0)
                    }
                } catch (e: Exception) {
                    report("speaker stopped")
                }
            } finally {
                // Drop what is still queued so the speaker goes quiet
                // at once, not after a tail of buffered voice.
                try {
                    // flush() discards queued data only on a paused or stopped track, hence pause
                    // first.
                    out.pause()
                    out.flush()
                    out.stop()
                } catch (e: Exception) {}
                // Outside the try, so the track is released even when pause, flush or stop throws.
                out.release()
                track = null
            }
        }
    }

    companion object {
        /** Sample rate both directions speak, in Hz. */
        const val SAMPLE_RATE = 48000

        /** Samples per 20 ms channel block. */
        const val FRAME = 960

        /** Bytes per pushed frame, mono s16le. */
        const val FRAME_BYTES = FRAME * 2

        // Minimum stream buffer, in frames: a little slack against
        // scheduling jitter.
        private const val BUFFER_FRAMES = 4

        /**
         * Shared by the focus request and the track, so both are described as voice communication.
         */
        private val ATTRS = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()

        private const val TAG = "mytg"

        // Bounds a join so a stuck worker cannot wedge stop().
        private const val JOIN_TIMEOUT_MS = 500L
    }
}
