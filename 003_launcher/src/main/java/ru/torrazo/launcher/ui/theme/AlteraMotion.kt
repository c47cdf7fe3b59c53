package ru.torrazo.launcher.ui.theme

import androidx.compose.animation.core.CubicBezierEasing

/**
 * Общая кривая анимаций — ease-out: начинает быстро и мягко тормозит, а не пружинит.
 */
object AlteraMotion {
    /**
     * Both y control values are 1, so progress nears its end early and most movement happens at
     * the start of the duration.
     */
    val easing = CubicBezierEasing(0.23f, 1f, 0.32f, 1f)
    const val ENTER_MS = 700
    const val STAGGER_MS = 90
    const val SHOT_MS = 700
}
