package org.zalnonix.app.ui.media

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import org.zalnonix.app.ui.AppViewModel

/** SAF reads/writes separated from pure codec math (see [ImageCodec]/[AvatarCrop]). */
internal object Files {
    /** Read a picked file as (bytes, displayName, mime); null if unreadable or over 20 MiB. */
    fun read(ctx: Context, uri: Uri): Triple<ByteArray, String, String>? {
        val resolver = ctx.contentResolver
        var name = "file"
        // This stays -1 when the provider reports no size, so only the streaming cap below
        // applies.
        var size = -1L
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
            ?.use { c ->
                if (c.moveToFirst()) {
                    name = c.getString(0) ?: name
                    if (!c.isNull(1)) size = c.getLong(1)
                }
            }
        if (size > AppViewModel.MAX_ATTACHMENT) return null
        val bytes = resolver.openInputStream(uri)?.use { input ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(64 * 1024)
            var n: Int
            while (input.read(buf).also { n = it } >= 0) {
                out.write(buf, 0, n)
                // This return leaves the inline use block, which still closes the stream.
                if (out.size() > AppViewModel.MAX_ATTACHMENT) return null // size hint absent or understated
            }
            out.toByteArray()
        } ?: return null
        val mime = resolver.getType(uri) ?: "application/octet-stream"
        return Triple(bytes, name, mime)
    }

    /** Write exported bytes to a user-chosen document. Returns success. */
    fun write(ctx: Context, uri: Uri, data: ByteArray): Boolean =
        try {
            // A null stream from the provider gives false, as does any exception while opening or
            // writing.
            ctx.contentResolver.openOutputStream(uri)?.use { it.write(data) } != null
        } catch (_: Exception) {
            false
        }

}
