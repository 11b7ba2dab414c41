package org.zalnonix.app.ui.screens

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import org.zalnonix.app.ui.media.ImageCodec

/** Decodes an in-memory full image (at most 1280 px) and wipes the source bytes. */
fun decodeFullImage(bytes: ByteArray): ImageBitmap? =
    ImageCodec.decode(bytes, 1280)?.asImageBitmap().also { bytes.fill(0) }
