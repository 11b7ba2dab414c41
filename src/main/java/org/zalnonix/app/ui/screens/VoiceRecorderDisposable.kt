package org.zalnonix.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import org.zalnonix.app.ui.media.VoicePlayer
import org.zalnonix.app.ui.media.VoiceRecorder

/** Stops voice playback and recording resources when the chat leaves composition. */
internal class VoiceRecorderDisposable(
    private val recorder: VoiceRecorder,
    private val recording: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        recorder.stop(false)
        // Cleared right after stopping, so the state never claims recording once the chat is gone.
        recording.value = false
        // Playback is stopped through the shared VoicePlayer object.
        VoicePlayer.stop()
    }
}
