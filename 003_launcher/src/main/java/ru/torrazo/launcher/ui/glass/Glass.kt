/*
 * Draws glass-style surfaces in Compose, either as a refracting lens over a shared backdrop layer
 * or as a flat fill. Modifier.glass picks the live path only for PANEL and CARD levels, when
 * LocalBackdrop holds a layer and the quality is not ECONOMY. Otherwise it clips, fills and
 * optionally strokes a gradient bevel. On the live path it tracks the element's window position,
 * copies that part of the backdrop (plus a margin) into its own graphics layer on every draw, and
 * runs it through a Skia runtime shader that blurs, refracts, tints and highlights it.
 * GlassSurface and GlassButton wrap glass and add hover feedback and click handling.
 */
package ru.torrazo.launcher.ui.glass

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.ceil
import org.jetbrains.skia.FilterTileMode
import org.jetbrains.skia.ImageFilter
import org.jetbrains.skia.RuntimeEffect
import org.jetbrains.skia.RuntimeShaderBuilder
import ru.torrazo.launcher.ui.theme.AlteraColors
import ru.torrazo.launcher.ui.theme.AlteraMotion
import ru.torrazo.launcher.ui.theme.AlteraShapes

/**
 * Слой с уже отрисованным фоном для стекла с преломлением: каждое стекло
 * вырезает из него свой кусок. Без него [glass] рисует сплошную плашку.
 *
 * Дальше всё — SkSL поверх размытого снимка: SDF скруглённого прямоугольника
 * задаёт форму, нормаль её границы отклоняет выборку, поэтому фон у самой
 * кромки уезжает к центру — как у толстой линзы. По фаске ещё добавлены
 * кромочная подсветка и блик.
 */
val LocalBackdrop = staticCompositionLocalOf<GraphicsLayer?> { null }

/**
 * Used as both ambient and spot colour of the elevation shadow, which only the live path draws.
 */
private val SHADOW = Color(0x59000000)

/**
 * Сплошная плашка вместо преломления — её берёт [glass] на уровне
 * [UiQuality.ECONOMY] или когда нет [LocalBackdrop].
 */
private val SOLID = Color(0xF2302D36)

/**
 * Runs in the captured layer's coordinates, where the tile starts at origin. d is the signed
 * distance to the rounded rectangle, negative inside. n is its outward gradient, taken by central
 * differences 0.75px apart. t is 1 at the edge and 0 at depth bezel. Smoothstep turns that into
 * lens, so sampling moves inward by up to refraction px: at e=0 the full amount, at e=bezel/2
 * half. Red and blue shift by ±dispersion. Alpha clamp(0.5-d) fades over one pixel across the
 * edge. Colour is premultiplied by it.
 */
private const val GLASS_SKSL = """
uniform shader content;
uniform shader blurred;
uniform float2 size;
uniform float2 origin;
uniform float radius;
uniform float bezel;
uniform float refraction;
uniform float dispersion;
uniform float shade;
uniform float3 shadeColor;
uniform float frost;
uniform float saturation;

float sdRound(float2 p, float2 b, float r) {
  float2 q = abs(p) - b + r;
  return min(max(q.x, q.y), 0.0) + length(max(q, 0.0)) - r;
}

half4 main(float2 fc) {
  float2 b = size * 0.5;
  float2 p = fc - origin - b;
  float d = sdRound(p, b, radius);
  if (d > 1.0) { return half4(0.0); }
  float e = max(-d, 0.0);

  float2 h = float2(0.75, 0.0);
  float2 n = float2(sdRound(p + h.xy, b, radius) - sdRound(p - h.xy, b, radius),
                    sdRound(p + h.yx, b, radius) - sdRound(p - h.yx, b, radius));
  n = n / max(length(n), 0.0001);

  // линза: у самой кромки фон сильнее всего тянется внутрь, к центру плитки
  float t = clamp(1.0 - e / bezel, 0.0, 1.0);
  float lens = t * t * (3.0 - 2.0 * t);
  float2 off = -n * refraction * lens;
  float3 col;
  col.r = blurred.eval(fc + off * (1.0 + dispersion)).r;
  col.g = blurred.eval(fc + off).g;
  col.b = blurred.eval(fc + off * (1.0 - dispersion)).b;
  // в полосе фаски стекло прозрачнее: виден чёткий изогнутый фон — так читается линза
  float2 off2 = off * 1.6;
  float3 sharp;
  sharp.r = content.eval(fc + off2 * (1.0 + dispersion * 1.5)).r;
  sharp.g = content.eval(fc + off2).g;
  sharp.b = content.eval(fc + off2 * (1.0 - dispersion * 1.5)).b;
  float clear = pow(lens, 1.4) * 0.55;
  col = mix(col, sharp, clear);

  float l = dot(col, float3(0.2126, 0.7152, 0.0722));
  col = mix(float3(l), col, saturation);
  col = mix(col, shadeColor, shade);
  col = col + (1.0 - col) * frost;

  // блик по фаске: тонкая кромка + широкая мягкая фаска; свет сверху-слева
  float2 L = normalize(float2(-0.55, -1.0));
  float facing = dot(n, L);
  float rim = 1.0 - smoothstep(0.0, 1.6, e);
  float sheen = 1.0 - smoothstep(0.0, bezel, e);
  float spec = rim * (0.50 * pow(max(facing, 0.0), 1.3) + 0.20 * pow(max(-facing, 0.0), 1.6))
             + sheen * sheen * 0.07 * max(facing, 0.0)
             + rim * 0.06;
  col = col + spec;

  float a = clamp(0.5 - d, 0.0, 1.0);
  return half4(half3(col * a), half(a));
}
"""

/**
 * Compiled once, on first use, and shared by every live glass element.
 */
private val glassEffect by lazy { RuntimeEffect.makeForShader(GLASS_SKSL) }

/**
 * Gaussian sigma is half of this in pixels. Together with REFRACTION it also sets the capture
 * margin.
 */
private val BLUR = 28.dp
private val BEZEL = 22.dp
private val REFRACTION = 12.dp

/** Зазор между соседними плитками. */
val GlassGap = 14.dp
/**
 * Same value as GlassGap, but JVM callers see the getter as glassGap instead of getGlassGap.
 */
@get:JvmName("glassGap") val glassGap = GlassGap

/** Цвета текста и акцента на стекле — те же, что в [AlteraColors]. */
object GlassColors {
    val textColor = AlteraColors.textPrimary
    val textSecondaryColor = AlteraColors.textSecondary
    val textTertiaryColor = AlteraColors.textMuted
    val accentColor = AlteraColors.primaryLight
}
val GlassBlue = AlteraColors.primaryLight

/**
 * INSET has no shape of its own and reuses the card shape.
 */
private fun GlassLevel.defaultShape(): Shape = when (this) {
    GlassLevel.PANEL -> AlteraShapes.panel
    GlassLevel.CARD -> AlteraShapes.card
    GlassLevel.CONTROL -> AlteraShapes.control
    GlassLevel.INSET -> AlteraShapes.card
}

/** Заливка уровней без собственного стекла (INSET, CONTROL). */
private fun GlassLevel.layerFill(): Color = when (this) {
    // Used only on the fallback path. PANEL and CARD fall to Transparent here, but glass gives
    // them SOLID instead.
    GlassLevel.INSET -> Color(0x14FFFFFF)
    GlassLevel.CONTROL -> Color(0x1AFFFFFF)
    else -> Color.Transparent
}

/**
 * [border] — тонкая фаска по контуру; рисуется только без преломления.
 *
 * [lift] (0..1) — белая подсветка поверх стекла, тем сильнее, чем больше lift.
 */
@Composable
fun Modifier.glass(
    level: GlassLevel = GlassLevel.CARD,
    shape: Shape = level.defaultShape(),
    border: Boolean = true,
    lift: Float = 0f,
): Modifier {
    val quality = LocalUiQuality.current
    val backdrop = LocalBackdrop.current
    // Only these two levels ever refract. INSET and CONTROL always take the flat branch, whatever
    // the quality.
    val refracting = level == GlassLevel.PANEL || level == GlassLevel.CARD
    val live = refracting && backdrop != null && quality != UiQuality.ECONOMY
    if (!live) {
        // без преломления: сплошная плашка или заливка уровня
        val fill = if (refracting) SOLID else level.layerFill()
        // The lift tint is a background, so it sits under the content. With lift 1 it adds 4%
        // white. At 0 or below it adds nothing.
        val base = clip(shape).background(fill).then(
            if (lift > 0f) Modifier.background(Color.White.copy(alpha = 0.04f * lift))
            else Modifier,
        )
        // The bevel is drawn behind the content. It is stronger on the solid PANEL/CARD fallback
        // (0.16) than on INSET/CONTROL fills (0.12).
        return if (!border) base else base.drawBehind {
            drawBevel(shape, if (refracting) 0.16f else 0.12f)
        }
    }

    // позиция стекла в окне: по ней из фона вырезается нужный кусок
    var origin by remember { mutableStateOf(Offset.Zero) }

    // слой, куда копируется кусок фона; шейдер стекла висит на нём как renderEffect
    val captured = rememberGraphicsLayer()

    // On this path the lift overlay wraps the rest of the chain and paints 5% × lift white over
    // the glass and its content alike. On the flat path it is 4% and sits under the content.
    val lifted = this.then(
        if (lift > 0f) Modifier.liftOverlay(shape, lift) else Modifier,
    )

    // clip = false keeps the shadow itself unclipped. The clip(shape) further down then trims only
    // the glass drawing.
    val shadowed = lifted.shadow(
        if (level == GlassLevel.PANEL) 18.dp else 12.dp,
        shape,
        clip = false,
        ambientColor = SHADOW,
        spotColor = SHADOW,
    )

    return shadowed
        .onGloballyPositioned { origin = it.positionInWindow() }
        .clip(shape)
        .drawWithCache {
            // The capture extends this far past every side, so blur and refraction near the edges
            // read real backdrop pixels. At density 1: 28 × 1.6 + 12 = 56.8, rounded up to 57 px.
            val margin = ceil(BLUR.toPx() * 1.6f + REFRACTION.toPx())
            val rect = IntSize(
                ceil(size.width + margin * 2).toInt(),
                ceil(size.height + margin * 2).toInt(),
            )
            // This is rebuilt whenever the draw cache is invalidated, for example on a size
            // change. The shape's corner radius is re-measured along with it.
            captured.renderEffect = glassRenderEffect(
                size = size,
                margin = margin,
                radius = cornerRadiusPx(shape, size),
            )
            onDrawBehind {
                // Recorded on every draw, because origin and the backdrop can change without a
                // resize. Reading origin here makes a position change redraw the glass.
                captured.record(rect) {
                    // кусок фона под стеклом с полями margin по краям
                    translate(margin - origin.x, margin - origin.y) {
                        // The shift puts window point (origin − margin) at the layer's (0,0). With
                        // origin (100, 40) and margin 57, the backdrop is translated by (−43, 17).
                        drawLayer(backdrop)
                    }
                }
                // This shifts the layer back by the margin, so its centre region lines up with the
                // element. The shader's origin = margin places the shape exactly over the
                // element's bounds.
                translate(-margin, -margin) { drawLayer(captured) }
            }
        }
}

/** Белая заливка по форме поверх содержимого, её сила растёт с [lift]. */
private fun Modifier.liftOverlay(shape: Shape, lift: Float): Modifier =
    drawWithContent {
        // The content is drawn first, so the white fill lands on top of it.
        drawContent()
        drawOutline(
            outline = shape.createOutline(size, layoutDirection, this),
            color = Color.White.copy(alpha = 0.05f * lift),
        )
    }

/**
 * The content input is the layer itself, unfiltered (null input). The blurred input is the same
 * image through a Gaussian blur with CLAMP tiling. The shader mixes the two.
 */
private fun Density.glassRenderEffect(size: Size, margin: Float, radius: Float): RenderEffect =
    RuntimeShaderBuilder(glassEffect).run {
        uniform("size", size.width, size.height)
        // Both components equal the capture margin, because the element's top-left sits margin px
        // into the captured layer.
        uniform("origin", margin, margin)
        uniform("radius", radius)
        uniform("bezel", BEZEL.toPx())
        uniform("refraction", REFRACTION.toPx())
        uniform("dispersion", 0.07f)
        uniform("shade", 0.30f)
        uniform("shadeColor", 0.13f, 0.12f, 0.16f)
        uniform("frost", 0.12f)
        uniform("saturation", 1.25f)
        // At density 1 the sigma is 14 px.
        val sigma = BLUR.toPx() / 2f
        val blur = ImageFilter.makeBlur(sigma, sigma, FilterTileMode.CLAMP)
        ImageFilter.makeRuntimeShader(this, arrayOf("content", "blurred"), arrayOf(null, blur))
            .asComposeRenderEffect()
    }

/**
 * Only the top-left corner's x radius is used, and the same value applies to all four corners. It
 * is capped at half the shorter side, so for a 300×40 tile a 28 px corner becomes 20.
 */
private fun CacheDrawScope.cornerRadiusPx(shape: Shape, size: Size): Float {
    val outline = shape.createOutline(size, layoutDirection, this)
    return if (outline is Outline.Rounded) {
        minOf(
            outline.roundRect.topLeftCornerRadius.x,
            minOf(size.width, size.height) / 2f,
        )
    } else {
        // Any outline that is not a rounded rect gives 0, so the shader cuts a sharp-cornered
        // rectangle.
        0f
    }
}

private fun DrawScope.drawBevel(shape: Shape, strength: Float) {
    // The outline is built one stroke smaller and moved by half a stroke. That keeps the whole 1dp
    // line inside the bounds instead of half outside.
    val stroke = 1.dp.toPx()
    val inset = stroke / 2f
    val outline = shape.createOutline(
        Size(size.width - stroke, size.height - stroke),
        layoutDirection,
        this,
    )
    translate(inset, inset) {
        // Alpha runs from strength × 1.6 at the top-left to × 0.5 midway and × 0.9 toward (0.6w,
        // h). With strength 0.16 that is 0.256, 0.08 and 0.144.
        drawOutline(
            outline = outline,
            brush = Brush.linearGradient(
                0f to Color.White.copy(alpha = strength * 1.6f),
                0.5f to Color.White.copy(alpha = strength * 0.5f),
                1f to Color.White.copy(alpha = strength * 0.9f),
                start = Offset.Zero,
                end = Offset(size.width * 0.6f, size.height),
            ),
            style = Stroke(stroke),
        )
    }
}

/**
 * Поверхность из стекла [glass] с подсветкой при наведении и обработкой
 * нажатия. Без [LocalBackdrop] стекло рисуется запасным путём [glass] —
 * сплошной плашкой без искажений.
 */
@Composable
fun GlassSurface(
    modifier: Modifier = Modifier,
    level: GlassLevel = GlassLevel.PANEL,
    shape: Shape = level.defaultShape(),
    interactive: Boolean = false,
    onClick: (() -> Unit)? = null,
    // внутренние поля стекла
    contentPadding: PaddingValues = PaddingValues(0.dp),
    border: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    // The source is passed to clickable or hoverable below. hovered only changes through whichever
    // of those is attached.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()

    // Non-interactive surfaces without onClick always target 0, so they never show the hover tint.
    val hover by animateFloatAsState(
        targetValue = if ((interactive || onClick != null) && hovered) 1f else 0f,
        animationSpec = tween(300, easing = AlteraMotion.easing),
    )

    // The hover tint comes after glass in the chain, so it paints over the glass fill but under
    // the padded content. At full hover it adds 5% white.
    Box(
        modifier = modifier
            .glass(
                level = level,
                shape = shape,
                border = border,
            )
            .then(
                if (hover > 0f) Modifier.background(Color.White.copy(alpha = 0.05f * hover))
                else Modifier,
            )
            .then(
                when {
                    // indication = null turns off the built-in press feedback, leaving the hover
                    // tint as the only visual response.
                    onClick != null -> Modifier.clickable(interactionSource = source, indication = null) { onClick() }
                    interactive -> Modifier.hoverable(interactionSource = source)
                    else -> Modifier
                },
            )
            .padding(contentPadding),
        content = content,
    )
}

/**
 * Кнопка на стекле уровня CONTROL: иконка и подпись в ряд, цвет содержимого — [LocalContentColor].
 * [primary] — с заливкой акцентом.
 */
@Composable
fun GlassButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
    content: @Composable RowScope.() -> Unit,
) = GlassSurface(
    modifier = if (primary) modifier.background(AlteraColors.primary, AlteraShapes.control) else modifier,
    level = GlassLevel.CONTROL,
    onClick = onClick,
    contentPadding = contentPadding,
) {
    // CONTROL never refracts, so a button always takes glass's flat path. For a primary button,
    // the accent background passed in the modifier comes before glass in the chain. It therefore
    // sits under the CONTROL fill and bevel, and it is not clipped by glass's shape.
    CompositionLocalProvider(LocalContentColor provides if (primary) AlteraColors.textPrimary else AlteraColors.textSecondary) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}
