/*
 * The splash composable shows a star, title, thin progress bar and status line, and decides when
 * the scene leaves. A readiness hold, a fallback timer and a tap all set one shared `leaving`
 * flag. The effect keyed on that flag calls onLeaving, fades the whole scene's alpha to zero, and
 * only then calls onFinished. Two infinite animations pulse the star and status alpha, but only
 * while motion is enabled.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.torrazo.launcher.ui.glass.LocalMotionEnabled
import ru.torrazo.launcher.ui.theme.AlteraColors
import ru.torrazo.launcher.ui.theme.AlteraFonts
import ru.torrazo.launcher.ui.theme.AlteraMotion

/**
 * Minimum time the scene stays up after `ready` turns true. If ready arrives at 1000 ms, leaving
 * starts at 1900 ms.
 */
private const val MIN_HOLD_MS = 900L
/**
 * Fallback measured from first composition, whatever `ready` does. If ready never arrives, leaving
 * starts at 4000 ms and onFinished follows about 700 ms later.
 */
private const val MAX_HOLD_MS = 4_000L
private const val FADE_MS = 700

/**
 * Сплэш: звезда, надпись, полоса прогресса и статус.
 *
 * По готовности [ready] сцена держится ещё [MIN_HOLD_MS], затем вызывается
 * [onLeaving], сцена гаснет и только после этого отдаётся [onFinished].
 * Тап ускоряет уход; страховой таймер уводит сцену через [MAX_HOLD_MS].
 */
@Composable
fun SplashScreen(
    progress: Float,
    ready: Boolean,
    onLeaving: () -> Unit,
    onFinished: () -> Unit,
) {
    // When false, the star stays fully opaque and the status text stays at a fixed 0.45 alpha
    // instead of pulsing.
    val motion = LocalMotionEnabled.current

    // Starts at 1 (opaque) and is applied through graphicsLayer to the whole Box, so it fades
    // every child at once.
    val pillarFade = remember { Animatable(1f) }
    // Setting this to true again while it is already true does not restart the effect keyed on it,
    // so onLeaving runs once per launch of that effect.
    var leaving by remember { mutableStateOf(false) }
    // Актуальные коллбеки без перезапуска эффекта.
    val onFinishedState by rememberUpdatedState(onFinished)
    val onLeavingState by rememberUpdatedState(onLeaving)

    // If `ready` drops back to false before the hold ends, this coroutine is cancelled and the
    // hold starts over on the next true.
    LaunchedEffect(ready) {
        if (ready) {
            delay(MIN_HOLD_MS)
            leaving = true
        }
    }

    // Страховка: даже без сигнала готовности сцена уходит сама.
    LaunchedEffect(Unit) {
        delay(MAX_HOLD_MS)
        leaving = true
    }

    // Each trigger (hold, fallback or tap) only flips this flag, so this effect is the single
    // place where the exit callbacks run.
    LaunchedEffect(leaving) {
        if (leaving) {
            // Сначала onLeaving, затем гасим сцену и отдаём onFinished.
            onLeavingState()
            // animateTo suspends until the fade ends, so onFinished runs only once the scene is
            // invisible. If the composable leaves composition first, the coroutine is cancelled
            // and onFinished is skipped.
            pillarFade.animateTo(0f, tween(FADE_MS, easing = LinearOutSlowInEasing))
            onFinishedState()
        }
    }

    // Fraction of the bar that is filled. Progress 0 becomes 0.08 (about 12.8 dp of 160 dp), so a
    // sliver always shows, and values above 1 clamp to 1. Once leaving, the bar animates to full
    // over 600 ms while the fade runs.
    val sweep by animateFloatAsState(
        targetValue = if (leaving) 1f else progress.coerceIn(0.08f, 1f),
        animationSpec = tween(600, easing = AlteraMotion.easing),
    )

    // Бесконечные «дыхание» звезды и блик статуса.
    val infinite = rememberInfiniteTransition()
    // Star alpha swings between 0.45 and 1, taking 1300 ms each way.
    val breathe by infinite.animateFloat(
        initialValue = 0.45f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1300, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
    )
    // Status text alpha swings between 0.2 and 0.7, taking 1500 ms each way.
    val blink by infinite.animateFloat(
        initialValue = 0.2f,
        targetValue = 0.7f,
        animationSpec = infiniteRepeatable(
            animation = tween(1500, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
    )

    // Тап по сцене ускоряет уход.
    val tapSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = pillarFade.value }
            .background(AlteraColors.background)
            .clickable(interactionSource = tapSource, indication = null) {
                // A tap skips both the readiness hold and the fallback wait, even before `ready`
                // is true. Passing null for indication removes any visual press feedback.
                leaving = true
            },
        contentAlignment = Alignment.Center,
    ) {
        // Column: звезда, надпись, индикатор, статус.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Звезда «дышит», когда движение включено.
            Image(
                painter = painterResource("altera-star.svg"),
                contentDescription = null,
                modifier = Modifier
                    .size(44.dp)
                    .alpha(if (motion) breathe else 1f),
            )
            Spacer(Modifier.height(20.dp))
            Text(
                text = "ALTERA RPG",
                color = AlteraColors.textPrimary.copy(alpha = 0.7f),
                fontSize = 14.sp,
                fontFamily = AlteraFonts.cinzelDecorative,
                letterSpacing = 0.3.em,
            )
            Spacer(Modifier.height(20.dp))
            // Тонкая полоса (1dp) с градиентным заполнением по прогрессу.
            Box(
                modifier = Modifier
                    .width(160.dp)
                    .height(1.dp)
                    .background(Color(0x1AE8E3D9))
                    .drawBehind {
                        // Drawn after the faint track background, so the gradient fill sits over
                        // the track and covers `sweep` times the bar width from the left edge.
                        drawRect(
                            brush = Brush.horizontalGradient(
                                listOf(Color(0x33A855F7), Color(0xFF7552DB)),
                            ),
                            size = size.copy(width = size.width * sweep),
                        )
                    },
            )
            Spacer(Modifier.height(20.dp))
            // With motion on, the status alpha comes from `blink`. With motion off, it stays fixed
            // at 0.45.
            Text(
                text = "ВОЛЬНЫЕ ГОРОДА",
                color = AlteraColors.textPrimary.copy(alpha = if (motion) blink else 0.45f),
                fontSize = 11.sp,
                fontFamily = AlteraFonts.cormorant,
                letterSpacing = 0.42.em,
            )
        }
    }
}
