/*
 * Loads a picked file on the IO dispatcher, then either reports a chat error or hands the three
 * read values to the view model as an outgoing attachment.
 */
package org.zalnonix.app.ui.screens

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.zalnonix.app.R
import org.zalnonix.app.ui.AppViewModel
import org.zalnonix.app.ui.OutgoingAttachment
import org.zalnonix.app.ui.media.Files

/** Reads a picked file off the main thread and sends it as an attachment. */
internal class PickedFileUpload(
    private val vm: AppViewModel,
    private val ctx: Context,
    private val uri: Uri,
) {
    suspend fun send() {
        // The caller suspends until the read finishes; the nullable result's first, second and
        // third parts fill the attachment in order.
        val file = withContext(Dispatchers.IO) { Files.read(ctx, uri) }
        if (file == null) {
            // A null read is reported with the file-too-large error string.
            vm.reportChatError(ctx.getString(R.string.err_file_too_large))
        } else {
            vm.sendAttachment(
                OutgoingAttachment(
                    false,
                    file.first,
                    file.second,
                    file.third,
                ),
            )
        }
    }
}
