package ru.torrazo.launcher.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.torrazo.launcher.ui.glass.LocalMotionEnabled
import ru.torrazo.launcher.ui.glass.LocalUiQuality
import ru.torrazo.launcher.ui.glass.UiQuality
import ru.torrazo.launcher.ui.theme.AlteraMotion

/**
 * Оверлей входа на весь экран. Появляется и скрывается плавным fade; при выключенной
 * анимации или качестве ECONOMY переключается мгновенно.
 */
@Composable
private fun LoginOverlay(
    visible: Boolean,
    content: @Composable () -> Unit,
) {
    val motionOn = LocalMotionEnabled.current && LocalUiQuality.current != UiQuality.ECONOMY
    // Both conditions must hold for motion. Otherwise both tweens get a 0 ms duration rather than
    // skipping AnimatedVisibility.
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier.fillMaxSize(),
        enter = fadeIn(animationSpec = tween(if (motionOn) 180 else 0, easing = AlteraMotion.easing)),
        exit = fadeOut(animationSpec = tween(if (motionOn) 100 else 0)),
    ) {
        // Content stays composed until the exit fade ends.
        content()
    }
}
