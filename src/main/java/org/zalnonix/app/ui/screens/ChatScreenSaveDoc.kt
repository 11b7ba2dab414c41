package org.zalnonix.app.ui.screens

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mytg.api.v1.Api
import org.zalnonix.app.R
import org.zalnonix.app.ui.AppViewModel

/** Fetches the message's attachment, writes it to [uri] off the main thread and wipes
 *  the bytes afterwards; reports an error when nothing could be saved. */
suspend fun chatScreenSaveDoc(vm: AppViewModel, message: Api.Message, ctx: Context, uri: Uri) {
    val bytes = vm.attachment(message.msgId)?.data?.toByteArray()
    // A missing attachment leaves ok false, so it too reports the save error.
    var ok = bytes != null
    if (bytes != null) ok = withContext(Dispatchers.IO) { DocumentSave(ctx, uri, bytes).write }
    // Wiped after the write, whether or not it succeeded.
    bytes?.fill(0)
    if (!ok) vm.reportChatError(ctx.getString(R.string.err_save))
}
