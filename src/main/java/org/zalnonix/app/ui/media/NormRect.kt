package org.zalnonix.app.ui.media

/** A normalized (0..1) crop rect in the image's oriented (display-upright) frame. */
internal data class NormRect(val left: Float, val top: Float, val right: Float, val bottom: Float)
