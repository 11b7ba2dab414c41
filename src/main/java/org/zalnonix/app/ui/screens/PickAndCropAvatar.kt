/*
 * Loads a picked image for the avatar cropper. Reading and decoding run on the IO dispatcher. On
 * success the caller's cropping state gets the original bytes paired with an oriented preview
 * bitmap; otherwise the view model receives an image error.
 */
package org.zalnonix.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.zalnonix.app.R
import org.zalnonix.app.ui.AppViewModel
import org.zalnonix.app.ui.media.Files
import org.zalnonix.app.ui.media.ImageCodec

/** Read + orient on `Dispatchers.IO`, then hand the bytes and bitmap to the cropper; report errors. */
internal suspend fun pickAndCropAvatar(
    vm: AppViewModel,
    ctx: Context,
    uri: Uri?,
    cropping: MutableState<Pair<ByteArray, Bitmap>?>,
) {
    val src = withContext(Dispatchers.IO) {
        // A null uri, a failed read or a null first element all end the block with null.
        val bytes = uri?.let { Files.read(ctx, it) }?.first ?: return@withContext null
        ImageCodec.decodeOriented(bytes, ImageCodec.AVATAR_PREVIEW_SIDE)?.let { bytes to it }
    }
    if (src == null) vm.reportSettingsError(ctx.getString(R.string.err_image)) else cropping.value = src
}
