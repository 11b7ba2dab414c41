/*
 * Loads a picked image on the IO dispatcher, converts it with ImageCodec.imageAttachment, and
 * sends the result, or reports an image error to the view model.
 */
package org.zalnonix.app.ui.screens

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.zalnonix.app.R
import org.zalnonix.app.ui.AppViewModel
import org.zalnonix.app.ui.media.Files
import org.zalnonix.app.ui.media.ImageCodec

/** Reads a picked image off the main thread and sends it as an image attachment. */
internal class PickedImageUpload(
    private val vm: AppViewModel,
    private val ctx: Context,
    private val uri: Uri,
) {
    suspend fun send() {
        val image =
            withContext(Dispatchers.IO) {
                // The safe call skips conversion when the read yields null, so a null from either
                // the read or the conversion ends up in image.
                Files.read(ctx, uri)?.let { (bytes, name) ->
                    ImageCodec.imageAttachment(bytes, name)
                }
            }
        if (image == null) {
            vm.reportChatError(ctx.getString(R.string.err_image))
        } else {
            vm.sendAttachment(image)
        }
    }
}
