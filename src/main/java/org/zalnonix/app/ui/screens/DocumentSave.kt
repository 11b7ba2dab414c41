package org.zalnonix.app.ui.screens

import android.content.Context
import android.net.Uri
import org.zalnonix.app.ui.media.Files

/** Writes the document bytes to the chosen uri. */
internal class DocumentSave(
    private val ctx: Context,
    private val uri: Uri,
    private val data: ByteArray,
) {
    /**
     * A getter, not a stored value: each access writes the data again.
     */
    val write: Boolean
        get() = Files.write(ctx, uri, data)
}
