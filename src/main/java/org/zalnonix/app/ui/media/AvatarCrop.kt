package org.zalnonix.app.ui.media

/**
 * Avatar framing math, kept pure so the geometry is unit-verifiable: a unit square viewport shows
 * the image scaled by [CropView.zoom]×base (centre-covered); pan/zoom are clamped so the viewport
 * never leaves the image. The crop written is the normalized square the viewport reveals.
 * [toRaw] maps that display rect to encoder coords by undoing the EXIF orientation.
 */
internal object AvatarCrop {
    const val MIN_ZOOM = 1f
    const val MAX_ZOOM = 5f

    /** Display size of the image at [zoom] in a unit square viewport (shorter side = [zoom]). */
    fun displaySize(imgW: Int, imgH: Int, zoom: Float): Pair<Float, Float> {
        // Scale so the shorter side spans zoom viewport widths. For example, 4000×3000 at zoom 1
        // gives 1.333×1, so the image covers the square.
        val base = zoom / minOf(imgW, imgH)
        return imgW * base to imgH * base
    }

    /** Clamp [v] so pan can't open gaps. Sizes are functions of (zoom, imgW, imgH) only. */
    fun clamp(v: CropView, imgW: Int, imgH: Int): CropView {
        val z = v.zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)
        val (dw, dh) = displaySize(imgW, imgH, z)
        // The pan limit is half the overshoot past the unit viewport. dw 1.333 allows dx in
        // ±0.1667, which keeps the image edges outside the viewport.
        val mx = maxOf(0f, (dw - 1f) / 2f)
        val my = maxOf(0f, (dh - 1f) / 2f)
        return CropView(z, v.dx.coerceIn(-mx, mx), v.dy.coerceIn(-my, my))
    }

    fun pan(v: CropView, px: Float, py: Float, imgW: Int, imgH: Int): CropView =
        clamp(v.copy(dx = v.dx + px, dy = v.dy + py), imgW, imgH)

    /** Zoom toward the viewport point (cx,cy), keeping that image point under the fingers. */
    fun zoomAt(
        v: CropView, zoom: Float, cx: Float, cy: Float, imgW: Int, imgH: Int,
    ): CropView {
        val z = zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)
        // Offsets from the focal point scale by the clamped zoom ratio. Zoom 1→2 at cx 0.25, dx 0
        // gives dx −0.25. When z is already at a limit, s is 1 and pan is unchanged.
        val s = z / v.zoom
        return clamp(CropView(z, cx - (cx - v.dx) * s, cy - (cy - v.dy) * s), imgW, imgH)
    }

    /**
     * The square (normalized 0..1 of the oriented image) the viewport reveals. Integer-free; the
     * viewport spans [-0.5, 0.5] in normalized view units, the image center sits at (dx, dy).
     */
    fun cropRect(v: CropView, imgW: Int, imgH: Int): NormRect {
        val w = clamp(v, imgW, imgH)
        val (dw, dh) = displaySize(imgW, imgH, w.zoom)
        // Viewport left edge minus image left edge, in image widths. dw 1.333 and dx 0 give left
        // 0.125 and right 0.875.
        val left = (-0.5f - (w.dx - dw / 2f)) / dw
        val top = (-0.5f - (w.dy - dh / 2f)) / dh
        return NormRect(
            left.coerceIn(0f, 1f),
            top.coerceIn(0f, 1f),
            (left + 1f / dw).coerceIn(0f, 1f),
            (top + 1f / dh).coerceIn(0f, 1f),
        )
    }

    /**
     * Oriented-normalized rect → the encoder's raw-frame rect such that post-EXIF(orientation)
     * pixels land on the oriented rect.
     */
    fun toRaw(r: NormRect, orientation: Int): NormRect = when (orientation) {
        2 -> NormRect(1f - r.right, r.top, 1f - r.left, r.bottom)
        3 -> NormRect(1f - r.right, 1f - r.bottom, 1f - r.left, 1f - r.top)
        4 -> NormRect(r.left, 1f - r.bottom, r.right, 1f - r.top)
        // Orientations 5–8 swap axes, so the raw horizontal bounds come from the oriented vertical
        // ones.
        5 -> NormRect(r.top, r.left, r.bottom, r.right)
        6 -> NormRect(r.top, 1f - r.right, r.bottom, 1f - r.left)
        7 -> NormRect(1f - r.bottom, 1f - r.right, 1f - r.top, 1f - r.left)
        8 -> NormRect(1f - r.bottom, r.left, 1f - r.top, r.right)
        else -> r // 0/1 and unknown: identity
    }
}
