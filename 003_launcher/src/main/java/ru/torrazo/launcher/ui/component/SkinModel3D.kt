package ru.torrazo.launcher.ui.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import org.jetbrains.skia.BlendMode
import org.jetbrains.skia.FilterMipmap
import org.jetbrains.skia.FilterMode
import org.jetbrains.skia.FilterTileMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.Paint
import org.jetbrains.skia.VertexMode
import ru.torrazo.launcher.skin.SkinProjector
import ru.torrazo.launcher.ui.glass.LocalMotionEnabled
import ru.torrazo.launcher.ui.glass.LocalUiQuality
import ru.torrazo.launcher.ui.glass.UiQuality
import kotlin.math.min

/** Сколько держать позу после последнего касания/отпускания, прежде чем вернуть авто-поворот. */
private const val RESUME_AFTER_NS = 2_500_000_000L

/** Скорость авто-вращения, градусов в секунду. */
private const val SPIN_DEG_PER_SEC = 18f

/**
 * Скин как 3D-модель, отображённая в 2D-[Canvas] софт-проектором [SkinProjector].
 * Авто-вращение идёт покадрово через [withFrameNanos] и приостанавливается, пока пользователь
 * тащит модель, а также ещё [RESUME_AFTER_NS] после последнего касания.
 *
 * @param png png-данные скина; `null` — модель не нарисуется до появления текстуры
 * @param slim slim-формат рук
 * @param framing [SkinFraming.FULL] — целиком, [SkinFraming.BUST] — по пояс, голова крупно
 * @param interactive разрешить перетаскивание мышью/пальцем
 * @param autoRotate вращать ли модель самостоятельно, когда её не трогают
 * @param initialYaw стартовый поворот, градусы
 * @param initialPitch стартовый наклон, градусы
 */
@Composable
fun SkinModel3D(
    png: ByteArray?,
    slim: Boolean,
    modifier: Modifier = Modifier,
    framing: SkinFraming = SkinFraming.FULL,
    interactive: Boolean = true,
    autoRotate: Boolean = true,
    initialYaw: Float = -28f,
    initialPitch: Float = 10f,
) {
    val skinImage = remember(png) { png?.let { SkinTextures.image(it) } }
    val skinPaint = remember(skinImage) { skinImage?.let { SkinTextures.paint(it) } }
    val projector = remember(slim) { SkinProjector(slim) }
    var yaw by remember { mutableFloatStateOf(initialYaw) }
    var pitch by remember { mutableFloatStateOf(initialPitch) }
    val touch = remember { TouchClock() }

    val motionEnabled = autoRotate && LocalMotionEnabled.current
    val spinning = motionEnabled && LocalUiQuality.current != UiQuality.ECONOMY && skinImage != null

    // Keyed on spinning, so turning it off cancels the loop, and turning it back on starts fresh
    // with zeroed timestamps.
    LaunchedEffect(spinning) {
        if (!spinning) return@LaunchedEffect
        var lastFrame = 0L
        var seenTouch = -1
        var lastTouchAt = 0L
        while (true) {
            withFrameNanos { t ->
                if (touch.count != seenTouch) {
                    seenTouch = touch.count
                    lastTouchAt = t
                }
                // The first frame only records lastFrame, so yaw never jumps by a delta measured
                // from zero. Spin resumes only while not dragging and more than 2.5 s after the
                // last touch.
                if (lastFrame != 0L && !touch.dragging && t - lastTouchAt > RESUME_AFTER_NS) {
                    // At about 60 fps a 16.7 ms step adds about 0.3°. The % 360 keeps yaw bounded,
                    // and a negative yaw stays negative.
                    yaw = (yaw + (t - lastFrame) / 1_000_000_000f * SPIN_DEG_PER_SEC) % 360f
                }
                lastFrame = t
            }
        }
    }

    // The pointerInput key is Unit, so the detector is never restarted. touch is remembered, so
    // the callbacks always update the same clock the spin loop reads.
    val gestures = if (!interactive) Modifier else Modifier
        .pointerHoverIcon(PointerIcon.Hand)
        .pointerInput(Unit) {
            detectDragGestures(
                onDragStart = {
                    touch.dragging = true
                    touch.count++
                },
                onDragEnd = {
                    touch.dragging = false
                    touch.count++
                },
                onDragCancel = {
                    touch.dragging = false
                    touch.count++
                },
            ) { change, drag ->
                change.consume()
                yaw = (yaw + drag.x * 0.55f) % 360f
                // Pitch is clamped to -25..35°, while yaw wraps freely.
                pitch = (pitch + drag.y * 0.3f).coerceIn(-25f, 35f)
            }
        }

    Canvas(modifier.clipToBounds().then(gestures)) {
        // Until a texture exists, nothing is drawn.
        val paint = skinPaint ?: return@Canvas
        val (modelCy, spanH, spanW) = when (framing) {
            SkinFraming.FULL -> Triple(16f, 38f, 22f)
            SkinFraming.BUST -> Triple(25f, 18.5f, 18f)
        }
        // This fits the model span into the canvas. For example, a 220×380 canvas in FULL framing
        // gives min(220/22, 380/38) = 10 px per unit.
        val scale = min(size.width / spanW, size.height / spanH)
        val cy = if (framing == SkinFraming.BUST) size.height * 0.60f else size.height / 2f
        // project runs before drawVertices, which then reads positions, colors and texCoords from
        // the projector.
        val indices = projector.project(yaw, pitch, size.width / 2f, cy, scale, modelCy)
        drawContext.canvas.nativeCanvas.drawVertices(
            VertexMode.TRIANGLES,
            projector.positions,
            projector.colors,
            projector.texCoords,
            indices,
            BlendMode.MODULATE,
            paint,
        )
    }
}

/**
 * Текстура скина для drawVertices: texCoords проектора — в пикселях скина 64×64, поэтому шейдер
 * картинки без масштаба и с выборкой по ближайшему пикселю.
 */
private object SkinTextures {
    fun image(png: ByteArray): Image? = runCatching { Image.makeFromEncoded(png) }.getOrNull()

    fun paint(image: Image) = Paint().apply {
        shader = image.makeShader(FilterTileMode.CLAMP, FilterTileMode.CLAMP, FilterMipmap(FilterMode.NEAREST))
    }
}
