package org.zalnonix.app.ui.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.roundToInt
import org.zalnonix.app.ui.OutgoingAttachment

/**
 * Pure pixel math for image attachments: photos ≤2560px JPEG (q85) + a ≤160px JPEG (≤16KB)
 * thumbnail; avatars a 256px JPEG (≤64KB). EXIF orientation is applied here so the stored pixels
 * are always display-upright.
 */
internal object ImageCodec {
    const val MAX_SIDE = 2560
    const val THUMB_SIDE = 160
    const val MAX_THUMB = 16 * 1024
    const val AVATAR_SIDE = 256
    const val AVATAR_PREVIEW_SIDE = 2048
    const val MAX_AVATAR = 64 * 1024
    private const val MAX_DECODE_SIDE = 8192

    /** Decode with power-of-two subsampling to the smallest size ≥ [maxSide] (no upscale), or null. */
    fun decode(bytes: ByteArray, maxSide: Int): Bitmap? {
        val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, probe)
        if (probe.outWidth <= 0 || probe.outHeight <= 0) return null
        var sample = 1
        // Keep doubling the sample while the next step stays at or above maxSide. A 6000px side at
        // maxSide 2560 decodes with sample 2 to 3000, then scaleDown trims it to 2560.
        while (max(probe.outWidth, probe.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return null
        return scaleDown(decoded, maxSide)
    }

    /** Scale so the longest side ≤ [maxSide]; no upscale. */
    fun scaleDown(bmp: Bitmap, maxSide: Int): Bitmap {
        val longest = maxOf(bmp.width, bmp.height)
        if (longest <= maxSide) return bmp
        // max(1, …) keeps a very thin image at least one pixel wide after truncation.
        val f = maxSide / longest.toFloat()
        return Bitmap.createScaledBitmap(
            bmp, max(1, (bmp.width * f).toInt()), max(1, (bmp.height * f).toInt()), true,
        )
    }

    fun jpeg(bmp: Bitmap, quality: Int): ByteArray =
        ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, quality, it) }
            .toByteArray()

    /** Largest quality of 85, 70, …, 10 whose JPEG fits [limit]; bottoms out at 10 (caller checks size). */
    fun jpegWithin(bmp: Bitmap, limit: Int): ByteArray {
        var q = 85
        var out = jpeg(bmp, q)
        // Tries 85, 70, 55, 40, 25, 10 in turn, and stops after 10.
        while (out.size > limit && q > 20) {
            q -= 15
            out = jpeg(bmp, q)
        }
        return out
    }

    /** An image OutgoingAttachment (full ≤2560 JPEG + thumbnail), or null if undecodable. */
    fun imageAttachment(bytes: ByteArray, name: String): OutgoingAttachment? {
        val full = decodeOriented(bytes, MAX_SIDE) ?: return null
        val fullBytes = jpeg(full, 85)
        val thumb = jpegWithin(scaleDown(full, THUMB_SIDE), MAX_THUMB)
        // A name with no dot keeps the whole name. A name like ".jpg" leaves an empty base, which
        // becomes "photo".
        val base = name.substringBeforeLast('.').ifEmpty { "photo" }
        return OutgoingAttachment(
            image = true,
            data = fullBytes,
            fileName = "$base.jpg",
            mime = "image/jpeg",
            width = full.width,
            height = full.height,
            thumbnail = if (thumb.size <= MAX_THUMB) thumb else ByteArray(0),
        )
    }

    /** EXIF orientation (1 when absent/unreadable). */
    fun orientation(bytes: ByteArray): Int =
        try {
            // A missing tag yields ORIENTATION_NORMAL, and so does any parse failure.
            ExifInterface(ByteArrayInputStream(bytes)).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL,
            )
        } catch (_: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }

    /** Bake an EXIF orientation into the pixels (identity for 0/1). */
    fun orient(bmp: Bitmap, orientation: Int): Bitmap {
        val m = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> m.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> m.postScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                m.postRotate(90f); m.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> m.postRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                m.postRotate(-90f); m.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> m.postRotate(270f)
            else -> return bmp
        }
        // For 90° and 270° and for transpose/transverse, the result's width and height swap.
        return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
    }

    /** Decode + bake orientation, capped for crop display. */
    fun decodeOriented(bytes: ByteArray, maxSide: Int): Bitmap? =
        decode(bytes, maxSide)?.let { orient(it, orientation(bytes)) }

    /**
     * Crop [crop] (normalized 0..1 of the oriented image) and encode a 256px avatar JPEG.
     * Decode-subsampled so the crop stays at ≥256 px where the source allows; a tiny crop region
     * gets upscaled.
     */
    fun avatar(bytes: ByteArray, crop: NormRect): ByteArray? {
        val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, probe)
        if (probe.outWidth <= 0 || probe.outHeight <= 0) return null
        val orientation = orientation(bytes)
        // The crop is in the upright frame, but decoding yields raw pixels, so map it back before
        // sampling and cutting.
        val raw = AvatarCrop.toRaw(crop, orientation)
        // Largest power-of-two sample that keeps the (raw-frame) crop at ≥256 px, raised further
        // until the decoded image's longest side is ≤8192.
        var sample = 1
        val cropMinPx = minOf(
            (raw.right - raw.left) * probe.outWidth,
            (raw.bottom - raw.top) * probe.outHeight,
        )
        // A 1000px raw crop gets sample 2 (500px), since 1000/4 is 250, below 256. The size-cap
        // test can push the crop under 256px, and the final scale makes that up.
        while (cropMinPx / (sample * 2) >= AVATAR_SIDE ||
            max(probe.outWidth, probe.outHeight) / sample > MAX_DECODE_SIDE
        ) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return null
        // Bounds stay inside the bitmap and at least 1px wide and tall, even for a degenerate
        // crop.
        val l = (raw.left * decoded.width).roundToInt().coerceIn(0, decoded.width - 1)
        val t = (raw.top * decoded.height).roundToInt().coerceIn(0, decoded.height - 1)
        val r = (raw.right * decoded.width).roundToInt().coerceIn(l + 1, decoded.width)
        val b = (raw.bottom * decoded.height).roundToInt().coerceIn(t + 1, decoded.height)
        // Cropped in the raw frame; square by construction of the normalized (oriented) crop, so
        // clamping raw-pixel edges independently keeps it square to within 1px. Orient, then scale.
        val size = minOf(r - l, b - t)
        // size ≤ r−l and r ≤ width, so the square never runs past the bitmap.
        val cropped = Bitmap.createBitmap(decoded, l, t, size, size)
        // Orienting after cropping rotates only the small square, and a square stays square under
        // any orientation.
        val upright = orient(cropped, orientation)
        val scaled = Bitmap.createScaledBitmap(upright, AVATAR_SIDE, AVATAR_SIDE, true)
        val out = jpegWithin(scaled, MAX_AVATAR)
        // Null when even quality 10 exceeds 64 KB.
        return if (out.size <= MAX_AVATAR) out else null
    }
}
