package ru.torrazo.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalWindowInfo
import ru.torrazo.launcher.config.ConfigStore
import ru.torrazo.launcher.ui.glass.LocalBackdrop
import ru.torrazo.launcher.ui.glass.LocalMotionEnabled
import ru.torrazo.launcher.ui.glass.LocalRevealed
import ru.torrazo.launcher.ui.glass.LocalUiQuality
import ru.torrazo.launcher.ui.glass.UiQuality

@Composable
fun App(
    titleBar: (@Composable () -> Unit)? = {},
    onMinimizeWindow: (() -> Unit)? = { },
    onRestoreWindow: (() -> Unit)? = { },
    windowMinimized: Boolean = false,
    // Софтверный рендер: по умолчанию выбирается ECONOMY; явный `altera.ui.quality` главнее.
    softwareRender: Boolean = false,
    // null — без автозапуска.
    autoLaunch: AutoLaunch? = null,
) {
    // Качество: системное свойство `altera.ui.quality`, иначе значение из конфига,
    // иначе по типу рендера.
    val quality = remember {
        // The system property is checked first, so the config value is used only when the property
        // is unset.
        val override = System.getProperty("altera.ui.quality") ?: ConfigStore.load().uiQuality
        // The quality is remembered without keys, so a later change of softwareRender does not
        // change it.
        UiQuality.fromConfig(override) ?: if (softwareRender) UiQuality.ECONOMY else UiQuality.FULL
    }
    // Пока идёт игра, анимации отключаются.
    val gameRunning = remember { mutableStateOf(false) }
    // Анимации включены только в фокусе, в не свёрнутом окне и без запущенной игры.
    val focused = LocalWindowInfo.current.isWindowFocused
    val motion = focused && !windowMinimized && !gameRunning.value

    val backdrop = rememberGraphicsLayer()

    // Пара флагов загрузки главного экрана; каждый завершённый добавляет 0.33 к прогрессу запуска.
    val homeLoading = remember { mutableStateOf(true to true) }

    val revealed = remember { mutableStateOf(false) }
    val splashDone = remember { mutableStateOf(false) }
    // A pair value of false means that part has finished, so it is negated before counting.
    val bs = arrayOf(
        !homeLoading.value.first, !homeLoading.value.second,
    )
    // The base of 0.34 is the starting value, so progress runs from 0.34 with both flags pending
    // to 0.67 with one done and 1.0 with both done.
    val startupProgress = 0.34f + bs.count { it } * 0.33f

    CompositionLocalProvider(
        LocalUiQuality provides quality,
        LocalMotionEnabled provides motion,
        // На ECONOMY backdrop не передаётся.
        LocalBackdrop provides if (quality != UiQuality.ECONOMY) backdrop else null,
        LocalRevealed provides revealed.value,
    ) {
        AppContent(backdrop, titleBar, onMinimizeWindow, onRestoreWindow, autoLaunch, startupProgress, gameRunning, homeLoading, splashDone, revealed)
    }
}
