package org.zalnonix.app.ui.screens

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import org.zalnonix.app.ui.media.ImageCodec

/** Decodes an in-memory image for the viewer (at most 2560 px) and wipes the source bytes. */
fun decodeViewerImage(bs: ByteArray): ImageBitmap? =
    ImageCodec.decode(bs, ImageCodec.MAX_SIDE)?.asImageBitmap().also { bs.fill(0) }
