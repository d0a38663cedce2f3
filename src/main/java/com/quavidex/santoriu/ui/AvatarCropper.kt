/*
 * Lets the user pick the square part of an image to keep, and returns that part as a 512x512 JPEG.
 * The image is decoded at reduced size in a coroutine, drawn scaled so its shorter side fills a
 * square viewport, and moved by pinch and drag gestures that update the shared `zoom` and `pan`
 * state. The use button passes that state and the measured viewport width `boxPx` to `cropToJpeg`.
 * That function repeats the Canvas's scale and offset math to find the source pixels, so the two
 * calculations must stay identical.
 */
package com.quavidex.santoriu.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.quavidex.santoriu.R
import com.quavidex.santoriu.ui.theme.bg
import com.quavidex.santoriu.ui.theme.emerald
import com.quavidex.santoriu.ui.theme.gold
import com.quavidex.santoriu.ui.theme.surface2
import com.quavidex.santoriu.ui.theme.textSecondary
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A full-screen cropper for a picked image. A big round preview sits in a dark viewport
 * with a dimmed surround; pinch/drag moves and zooms the photo, then the use button crops
 * the visible square region into a 512x512 JPEG.
 */
@Composable
fun AvatarCropper(uri: Uri, onCancel: () -> Unit, onDone: (ByteArray) -> Unit) {
    val context = LocalContext.current
    val density = LocalDensity.current

    // Decode a downsampled copy off the main thread.
    var bitmap by remember { mutableStateOf<Bitmap?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Keyed on `uri`, so a new image restarts decoding. `runCatching` turns any decode exception
    // into null, and a null result then shows the failure text instead of the spinner.
    LaunchedEffect(uri) {
        bitmap = withContext(Dispatchers.IO) {
            runCatching { decodeDownsampled(context, uri, maxDim = 1600) }.getOrNull()
        }
        if (bitmap == null) failed = true
    }

    // A zoom of 1 means the shorter side exactly fills the viewport. The gesture handler keeps
    // zoom within 1..6, so the image can never be made smaller than the viewport.
    var zoom by remember { mutableStateOf(1f) }
    var pan by remember { mutableStateOf(Offset.Zero) } // offset from viewport center (px)
    // Set during composition from `BoxWithConstraints`. It stays 0 until the viewport has been
    // measured, which is why the use button checks it before cropping.
    var boxPx by remember { mutableStateOf(0f) }

    Column(
        Modifier.fillMaxSize().background(bg).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.chat_crop_title), fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        Text(stringResource(R.string.chat_crop_hint), color = textSecondary,
            style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(18.dp))

        val bmp = bitmap
        if (bmp == null) {
            Box(Modifier.fillMaxWidth().aspectRatio(1f), contentAlignment = Alignment.Center) {
                if (failed) Text(stringResource(R.string.chat_crop_failed), color = textSecondary)
                else CircularProgressIndicator(color = emerald)
            }
        } else {
            val image = remember(bmp) { bmp.asImageBitmap() }
            val bmpW = bmp.width.toFloat()
            val bmpH = bmp.height.toFloat()

            // Limits pan to half the overflow on each axis. Example: a 1600x1200 bitmap in a
            // 1000px viewport at zoom 1 gives s = 0.833 and a drawn size of 1333x1000. So maxX is
            // about 166.7, and maxY is 0, which locks vertical movement until the user zooms in.
            fun clampPan(scale: Float, viewPx: Float, zoom: Float, p: Offset): Offset {
                // Keep the image covering the whole viewport (no empty gap at the edges).
                val s = scale * zoom
                val maxX = max(0f, (bmpW * s - viewPx) / 2f)
                val maxY = max(0f, (bmpH * s - viewPx) / 2f)
                return Offset(p.x.coerceIn(-maxX, maxX), p.y.coerceIn(-maxY, maxY))
            }

            BoxWithConstraints(
                Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(18.dp)).background(surface2)
            ) {
                // The box is forced square by `aspectRatio(1f)`, so its width also serves as its
                // height in every later calculation.
                val viewPx = with(density) { maxWidth.toPx() }
                boxPx = viewPx
                // "Fit" scale: the smaller image dimension exactly fills the viewport.
                val fit = viewPx / minOf(bmpW, bmpH)

                Canvas(
                    Modifier.fillMaxSize().clipToBounds().pointerInput(bmp) {
                        // The centroid and rotation arguments are ignored, so zoom always scales
                        // about the viewport centre. The new zoom is stored before `clampPan`
                        // runs, so the pan limits follow the updated scale.
                        detectTransformGestures { _, p, z, _ ->
                            zoom = (zoom * z).coerceIn(1f, 6f)
                            pan = clampPan(fit, viewPx, zoom, pan + p)
                        }
                    }
                ) {
                    val s = fit * zoom
                    val w = bmpW * s
                    val h = bmpH * s
                    // Centres the scaled image in the canvas and then shifts it by `pan`.
                    // `cropToJpeg` inverts exactly this placement.
                    val left = size.width / 2f + pan.x - w / 2f
                    val top = size.height / 2f + pan.y - h / 2f
                    drawImage(image, dstOffset = IntOffset(left.roundToInt(), top.roundToInt()),
                        dstSize = IntSize(w.roundToInt(), h.roundToInt()))

                    // Dim everywhere except a circular hole.
                    val layer = drawContext.canvas.nativeCanvas.saveLayer(0f, 0f, size.width, size.height, null)
                    drawRect(Color.Black.copy(alpha = 0.45f))
                    drawCircle(Color.Black, radius = size.width / 2f, blendMode = BlendMode.Clear)
                    drawContext.canvas.nativeCanvas.restoreToCount(layer)
                }
            }
        }

        Spacer(Modifier.height(20.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top) {
            CropButton(stringResource(R.string.chat_close), primary = false, Modifier.weight(1f)) { onCancel() }
            CropButton(stringResource(R.string.chat_crop_use), primary = true, Modifier.weight(1f)) {
                // Cropping and encoding run synchronously inside the click handler. Nothing
                // happens until the bitmap has loaded and the viewport has a size.
                bitmap?.takeIf { boxPx > 0f }?.let { onDone(cropToJpeg(it, zoom, pan, boxPx)) }
            }
        }
    }
}

/**
 * Primary buttons get the emerald fill with `bg`-coloured text. Secondary buttons use `surface2`
 * with gold text.
 */
@Composable
private fun CropButton(text: String, primary: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (primary) emerald else surface2)
            .clickable(onClick = onClick)
            .padding(vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (primary) bg else gold, fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge)
    }
}

/** Decode the picked image at a reduced sample size so the preview stays light in memory. */
private fun decodeDownsampled(context: Context, uri: Uri, maxDim: Int): Bitmap? {
    val cr = context.contentResolver
    // The first pass reads only the dimensions. A non-positive size means the stream could not be
    // parsed, so the function returns null.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    val w = bounds.outWidth
    val h = bounds.outHeight
    if (w <= 0 || h <= 0) return null
    var sample = 1
    // Doubles the sample size until the longer side fits. Example: a 4000x3000 image with maxDim
    // 1600 tries 4000 and then 2000, stops at sample 4, and decodes to about 1000x750.
    while (max(w, h) / sample > maxDim) sample *= 2
    val opts = BitmapFactory.Options().apply { inSampleSize = sample }
    // Opens a second stream because the bounds pass has already consumed the first.
    return cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
}

/** Crop the square region described by the on-screen transform and encode it as a 512px JPEG. */
private fun cropToJpeg(src: Bitmap, zoom: Float, pan: Offset, viewPx: Float): ByteArray {
    val bmpW = src.width.toFloat()
    val bmpH = src.height.toFloat()
    // Must match `fit` and `s` in `AvatarCropper`, or the saved crop would differ from what was
    // shown.
    val fit = viewPx / minOf(bmpW, bmpH)
    val s = fit * zoom
    // Top-left of the drawn image, in viewport coordinates.
    val left = viewPx / 2f + pan.x - bmpW * s / 2f
    val top = viewPx / 2f + pan.y - bmpH * s / 2f
    // The visible square (0..viewPx) maps back to source pixels like this:
    val srcLeft = ((-left) / s).roundToInt()
    val srcTop = ((-top) / s).roundToInt()
    val srcSize = (viewPx / s).roundToInt().coerceAtLeast(1)
    // Keeps the source rectangle inside the bitmap when rounding or pan pushes it past an edge. In
    // the example, x is clamped to 0..400 and stays 200.
    val x = srcLeft.coerceIn(0, max(0, src.width - srcSize))
    val y = srcTop.coerceIn(0, max(0, src.height - srcSize))

    val size = 512
    val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    // Scales the selected square to 512x512 with bitmap filtering, which smooths the result when
    // the source is downscaled.
    android.graphics.Canvas(out).drawBitmap(
        src, Rect(x, y, x + srcSize, y + srcSize), Rect(0, 0, size, size),
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
    )
    // Encodes the result at JPEG quality 88 and returns the bytes to `onDone`.
    return ByteArrayOutputStream().apply { out.compress(Bitmap.CompressFormat.JPEG, 88, this) }.toByteArray()
}
