/*
 * Paints the window backdrop by loading a bundled image once and drawing it behind a full-size
 * Box, over the theme background. The draw lambda picks a centred crop with the canvas's aspect
 * ratio, scales it to fill the canvas and darkens it with a colour matrix. For example, a
 * 1600x1200 image on a 1920x1080 canvas gives scale max(1.2, 0.9) = 1.2, a 1600x900 crop at offset
 * (0, 150), stretched to 1920x1080.
 */
package ru.torrazo.launcher.ui.glass

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import org.jetbrains.skia.Image
import ru.torrazo.launcher.ui.theme.AlteraColors
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Фоновая сцена окна: картинка дня, обрезанная по центру под размер контейнера
 * и слегка притемнённая, рисуется через `drawBehind` поверх фона темы.
 */
@Composable
fun AlteraScene(modifier: Modifier = Modifier) {
    // The image is decoded once when first composed, and a missing resource throws at that point
    // instead of drawing an empty scene.
    val art = remember { loadArt("/scene/magistrate-day.jpg") }
    // Притемняет RGB-каналы, альфа без изменений.
    val artFilter = remember { ColorFilter.colorMatrix(ColorMatrix(
        floatArrayOf(
            0.82f, 0f, 0f, 0f, 0f,
            0f, 0.82f, 0f, 0f, 0f,
            0f, 0f, 0.82f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f,
        ),
    )) }
    // Keyed on art, so the lambda is reused across recompositions and always reads the current
    // canvas size when it draws.
    val draw = remember<DrawScope.() -> Unit>(art) { drawBehind@{
        val dst = IntSize(size.width.roundToInt(), size.height.roundToInt())
        // Срезание центром под размер холста.
        val scale = max(size.width / art.width, size.height / art.height)
        // Dividing by the larger ratio makes one crop side match the image exactly and the other
        // fit inside it.
        val srcW = size.width / scale
        val srcH = size.height / scale
        val src = IntOffset(
            ((art.width - srcW) / 2f).coerceAtLeast(0f).roundToInt(),
            ((art.height - srcH) / 2f).coerceAtLeast(0f).roundToInt(),
        )
        // Rounding srcW or srcH up could step one pixel past the bitmap, so both sides are clamped
        // to its size.
        val region = IntSize(minOf(srcW.roundToInt(), art.width), minOf(srcH.roundToInt(), art.height))
        drawImage(art, src, region, dstSize = dst, colorFilter = artFilter, filterQuality = FilterQuality.Medium)
    } }
    // The background is drawn first, so the darkened art covers it wherever the image reaches.
    Box(modifier.fillMaxSize().background(AlteraColors.background).drawBehind(draw))
}

private fun loadArt(path: String): ImageBitmap {
    val stream = requireNotNull(AlteraColors::class.java.getResourceAsStream(path)) { "нет ресурса $path" }
    // use closes the stream even if reading fails.
    val bytes = stream.use { it.readBytes() }
    return Image.makeFromEncoded(bytes).toComposeImageBitmap()
}
