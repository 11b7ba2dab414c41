package org.zalnonix.app.ui.screens

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import org.zalnonix.app.ui.media.ImageCodec

/** Decodes an in-memory image for the viewer (at most 2560 px) and wipes the source bytes. */
fun decodeViewerImage(bytes: ByteArray): ImageBitmap? =
    ImageCodec.decode(bytes, ImageCodec.MAX_SIDE)?.asImageBitmap().also { bytes.fill(0) }
