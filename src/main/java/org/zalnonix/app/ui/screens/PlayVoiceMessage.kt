package org.zalnonix.app.ui.screens

import androidx.compose.runtime.MutableState

import mytg.api.v1.Api.Message

import org.zalnonix.app.ui.AppViewModel
import org.zalnonix.app.ui.media.VoicePlayer

/** Start playback of a voice message, wiring internal playing-state updates. */
internal suspend fun playVoiceMessage(model: AppViewModel, message: Message, playing: MutableState<Boolean>) {
    val id = message.msgId
    // Without PCM data nothing plays and the playing flag stays unchanged.
    val pcm = model.voicePcm(id) ?: return
    // The callback passed to play clears it.
    playing.value = true
    VoicePlayer.play(id, pcm) { playing.value = false }
}
