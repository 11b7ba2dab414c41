package org.zalnonix.app.ui.screens

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.zalnonix.app.R
import org.zalnonix.app.ui.AppViewModel
import org.zalnonix.app.ui.media.ImageCodec
import org.zalnonix.app.ui.media.NormRect

/** Encode the avatar from the chosen crop rect on `Dispatchers.IO` and hand the bytes to the VM; report if encoding fails. */
internal suspend fun encodeAndSetAvatar(vm: AppViewModel, ctx: Context, bytes: ByteArray, rect: NormRect) {
    // Encoding runs off the main thread; a null result means the image could not be encoded.
    val out = withContext(Dispatchers.IO) { ImageCodec.avatar(bytes, rect) }
    if (out == null) vm.reportSettingsError(ctx.getString(R.string.err_image)) else vm.setAvatar(out)
}
