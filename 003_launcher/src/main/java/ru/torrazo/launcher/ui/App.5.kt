package ru.torrazo.launcher.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import ru.torrazo.launcher.ui.glass.AlteraScene
import ru.torrazo.launcher.ui.screen.SplashScreen

/** Рендерит лаунчер. */
@Composable
fun App(
    titleBar: @Composable () -> Unit,
    onMinimizeWindow: () -> Unit = {},
    onRestoreWindow: () -> Unit = {},
    autoLaunch: AutoLaunch = AutoLaunch.None,
    startupProgress: Float,
) {
    AlteraTheme {
        // Сцену записываем в GraphicsLayer backdrop и тут же рисуем его:
        // один снимок сцены за кадр.
        val backdrop = rememberGraphicsLayer()

        var gameRunning by remember { mutableStateOf(false) }

        // Пара флагов загрузки главного экрана: новости и статус.
        var homeLoading by remember { mutableStateOf(false to false) }

        var splashDone by remember { mutableStateOf(false) }
        var revealed by remember { mutableStateOf(false) }

        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            AlteraScene(
                Modifier
                    .fillMaxSize()
                    .drawWithContent {
                        // Without the drawLayer call after record, the scene would be captured
                        // into backdrop but never appear on screen.
                        backdrop.record {
                            this@drawWithContent.drawContent()
                        }
                        drawLayer(backdrop)
                    },
            )

            // Declared after the scene, so it draws on top of it.
            AppContent(titleBar, onMinimizeWindow, onRestoreWindow, { gameRunning = it },
                { news, status -> homeLoading = news to status }, autoLaunch)

            // Declared last, so the splash covers everything; once onFinished sets splashDone it
            // leaves composition and never returns.
            if (!splashDone) {
                // active turns on from 0.99f, so a progress of 0.995f already counts.
                SplashScreen(
                    progress = startupProgress,
                    active = startupProgress >= 0.99f,
                    onReveal = { revealed = true },
                    onFinished = { splashDone = true },
                )
            }
        }
    }
}

/**
 * Returns null when the property is unset or matches no Screen name exactly, case included.
 */
private fun previewStartScreen(): Screen? =
    System.getProperty("altera.preview.screen")
        ?.let { name -> Screen.entries.firstOrNull { it.name == name } }
