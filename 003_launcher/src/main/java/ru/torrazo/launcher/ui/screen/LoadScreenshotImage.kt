package ru.torrazo.launcher.ui.screen

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import ru.torrazo.launcher.screenshot.Screenshot
import ru.torrazo.launcher.screenshot.ScreenshotLibrary

/** Загружает скриншот, масштабированный под 2560×1440; null, если прочитать не удалось. */
internal suspend fun loadScreenshotImage(shot: Screenshot): ImageBitmap? = ScreenshotLibrary
    .readScaled(shot.path, VIEW_W, VIEW_H)
    ?.toComposeImageBitmap()
