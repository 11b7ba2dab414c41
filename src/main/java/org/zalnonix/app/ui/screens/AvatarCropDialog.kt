/*
 * Shows a full-screen dialog where the user pans and zooms a bitmap under a circular 1:1 mask and,
 * on confirm, receives a normalized crop rectangle. The frame is held as three saveable floats
 * (zoom, dx, dy), which are rebuilt into a CropView on each recomposition. Pinch gestures and the
 * slider both compute a new view through AvatarCrop and write it back with store, which triggers a
 * redraw. The Canvas draws from that view, and the confirm button turns the latest view into a
 * rectangle with AvatarCrop.cropRect.
 */
package org.zalnonix.app.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.zalnonix.app.R
import org.zalnonix.app.ui.media.AvatarCrop
import org.zalnonix.app.ui.media.CropView
import org.zalnonix.app.ui.media.NormRect

/**
 * AvatarCropDialog — полноэкранный кроппер аватара с круглой маской 1:1.
 * По подтверждению отдаёт нормированный прямоугольник обрезки (`cropRect`).
 *
 * Жесты:
 *  - двумя пальцами — зум вокруг центра жеста и сдвиг кадра;
 *  - слайдер — только зум относительно центра кадра.
 */
@Composable
internal fun AvatarCropDialog(
    image: Bitmap,
    onConfirm: (NormRect) -> Unit,
    onCancel: () -> Unit,
) {
    val w = image.width
    val h = image.height
    // Converted once per source bitmap, so recompositions during gestures do not wrap it again.
    val bitmap = remember(image) { image.asImageBitmap() }

    // Saveable, so the frame survives configuration changes. dx and dy are measured in canvas
    // sides rather than pixels, so they stay meaningful if the canvas is resized.
    var zoom by rememberSaveable { mutableFloatStateOf(1f) }
    var dx by rememberSaveable { mutableFloatStateOf(0f) }
    var dy by rememberSaveable { mutableFloatStateOf(0f) }

    // Переносит состояние кадра в сохраняемые значения.
    fun store(v: CropView) {
        zoom = v.zoom
        dx = v.dx
        dy = v.dy
    }

    val view = CropView(zoom, dx, dy)
    // The gesture coroutine below is keyed only on w, h and sidePx and does not restart when the
    // frame changes, so it reads current to get the latest view. Capturing view directly would
    // apply every gesture to a stale frame. The confirm button reads current for the same reason.
    val current by rememberUpdatedState(view)

    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .safeDrawingPadding()
                .padding(16.dp)
                .testTag("avatarCrop.dialog"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.avatar_crop_title),
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Квадратный холст: сторона = 95 % меньшей стороны бокса,
            // одна и та же для рисования и для области жестов.
            BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                val density = LocalDensity.current
                // Example: a 400 by 700 px box gives a side of 400 * 0.95 = 380 px.
                val sidePx = with(density) { minOf(maxWidth.toPx(), maxHeight.toPx()) } * 0.95f
                val sideDp = with(density) { sidePx.toDp() }
                Box(
                    modifier = Modifier
                        .size(sideDp)
                        .clipToBounds()
                        .pointerInput(w, h, sidePx) {
                            detectTransformGestures { centroid, pan, gestureZoom, _ ->
                                // Pinch — зум вокруг центра жеста (`AvatarCrop.zoomAt`),
                                // движение без изменения зума — чистый pan.
                                val c = current
                                // An exact comparison is used here; only events whose reported
                                // zoom factor is exactly 1 skip zoomAt.
                                val zoomed = if (gestureZoom != 1f) {
                                    AvatarCrop.zoomAt(
                                        c,
                                        c.zoom * gestureZoom,
                                        centroid.x / sidePx - 0.5f,
                                        centroid.y / sidePx - 0.5f,
                                        w,
                                        h,
                                    )
                                } else {
                                    c
                                }
                                // Pan is applied after the zoom and converted from pixels to
                                // sides. For example, a 50 px drag on a 1000 px side moves dx by
                                // 0.05.
                                store(AvatarCrop.pan(zoomed, pan.x / sidePx, pan.y / sidePx, w, h))
                            }
                        }
                        .testTag("avatarCrop.area"),
                ) {
                    Canvas(Modifier.fillMaxSize()) {
                        val px = size.width // квадратный холст
                        // dw and dh are the displayed image size in canvas sides, and dx/dy is the
                        // offset of the image center from the canvas center. Example: with px
                        // 1000, dw 1.5 and dx 0, offX = (0 + 0.5 - 0.75) * 1000 = -250, so the
                        // image spans -250..1250 and is centered.
                        val (dw, dh) = AvatarCrop.displaySize(w, h, view.zoom)
                        val offX = (view.dx + 0.5f - dw / 2f) * px
                        val offY = (view.dy + 0.5f - dh / 2f) * px
                        translate(offX, offY) {
                            // Maps bitmap pixels to displayed pixels. A 2000 px wide image at dw
                            // 1.5 on a 1000 px canvas gets scaleX = 1.5 * 1000 / 2000 = 0.75.
                            val scaleX = dw * px / w
                            val scaleY = dh * px / h
                            withTransform({ scale(scaleX, scaleY, pivot = Offset.Zero) }) {
                                drawImage(bitmap, filterQuality = FilterQuality.Medium)
                            }
                        }
                        // Затемнение всего холста, кроме круга кадра (even-odd: прямоугольник минус овал).
                        val matte = Path().apply {
                            // With even-odd filling, the area inside the oval is covered by both
                            // shapes and stays unfilled, so only the corners outside the circle
                            // are dimmed.
                            fillType = PathFillType.EvenOdd
                            addRect(Rect(Offset.Zero, size))
                            addOval(Rect(Offset.Zero, size))
                        }
                        drawPath(matte, Color.Black.copy(alpha = 0.55f))
                        // Outlines the crop circle with a radius of half the side, centered on the
                        // canvas, so it matches the oval cut out of the matte.
                        drawCircle(Color.White.copy(alpha = 0.7f), radius = px / 2f, style = Stroke(width = 1.dp.toPx()))
                    }
                }
            }
            Text(
                text = stringResource(R.string.avatar_crop_hint),
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 13.sp,
            )
            // Слайдер зумирует относительно центра кадра.
            Slider(
                value = zoom,
                onValueChange = { target ->
                    store(AvatarCrop.zoomAt(current, target, 0f, 0f, w, h))
                },
                valueRange = AvatarCrop.MIN_ZOOM..AvatarCrop.MAX_ZOOM,
                modifier = Modifier.fillMaxWidth().testTag("avatarCrop.zoom"),
            )
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The cancel button shares onCancel with the dialog's dismiss request, so both
                // ways out behave the same.
                TextButton(onClick = onCancel, modifier = Modifier.weight(1f).testTag("avatarCrop.cancel"), content = AvatarCropDialogSlots.cancelLabel)
                // Converts the latest view, read through current, into the normalized rectangle
                // passed to onConfirm.
                Button(onClick = { onConfirm(AvatarCrop.cropRect(current, w, h)) }, modifier = Modifier.weight(1f).testTag("avatarCrop.confirm"), content = AvatarCropDialogSlots.confirmLabel)
            }
        }
    }
}
