/*
 * Gives an element a staggered entrance that rises and fades in, driven by a 0-to-1 Animatable
 * read only inside a graphics layer. It plays only when motion is enabled, quality is not ECONOMY
 * and LocalRevealed is true.
 */
package ru.torrazo.launcher.ui.glass

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ru.torrazo.launcher.ui.theme.AlteraMotion

/** Включить приветственный каскад при появлении. */
val LocalRevealed = compositionLocalOf { true }

/**
 * Лёгкое приветственное появление: элемент въезжает снизу и проявляется с задержкой,
 * пропорциональной [index]. Без влияния на расчёт лейаута и не перезапускается
 * при локальных обновлениях.
 */
@Composable
fun Modifier.enterRise(index: Int, distance: Dp = 18.dp): Modifier {
    val motion = LocalMotionEnabled.current && LocalUiQuality.current != UiQuality.ECONOMY
    val revealed = LocalRevealed.current
    val progress = remember { Animatable(if (motion) 0f else 1f) }
    // Once played, progress stays at 1, so toggling revealed never replays the entrance.
    LaunchedEffect(revealed, motion) {
        if (!motion) {
            progress.snapTo(1f)
            return@LaunchedEffect
        }
        if (revealed && progress.value < 1f) {
            // Delay grows linearly with index: index 3 waits three stagger steps.
            delay(index * AlteraMotion.STAGGER_MS.toLong())
            progress.animateTo(1f, tween(durationMillis = AlteraMotion.ENTER_MS, easing = AlteraMotion.easing))
        }
    }
    return graphicsLayer {
        val p = if (motion) progress.value else 1f
        alpha = p
        // At p = 0 the element sits one full distance lower and is invisible.
        translationY = (1f - p) * distance.toPx()
    }
}
