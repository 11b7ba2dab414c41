package org.zalnonix.app.ui.media

/** Avatar framing state: viewport zoom (1 = centre-crop cover) and pan in viewport px. */
internal data class CropView(val zoom: Float = 1f, val dx: Float = 0f, val dy: Float = 0f)
