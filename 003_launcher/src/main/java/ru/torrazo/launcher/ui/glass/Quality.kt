package ru.torrazo.launcher.ui.glass

import androidx.compose.runtime.compositionLocalOf

/** Текущий уровень визуальных эффектов. По умолчанию полный. */
val LocalUiQuality = compositionLocalOf { UiQuality.FULL }

/** Включены ли приветственные анимации появления. */
val LocalMotionEnabled = compositionLocalOf { true }
