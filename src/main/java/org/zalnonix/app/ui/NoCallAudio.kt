/*
 * A do-nothing call-audio control whose running flag is fixed at false and whose start and
 * enableMic calls always return null.
 */
package org.zalnonix.app.ui

import org.zalnonix.app.call.CallAudioControl

/** 通话音频的占位实现：不做任何采集或播放，start/enableMic 均返回 null。 */
object NoCallAudio : CallAudioControl {
    override var onFailure: ((String) -> Unit)? = null
    override val running: Boolean = false
    override fun start(): String? = null
    override fun stop() {}
    override fun enableMic(): String? = null
}
