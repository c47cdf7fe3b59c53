package ru.torrazo.launcher

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import java.awt.Dimension
import java.io.File
import java.time.Instant

import kotlin.system.exitProcess

import kotlinx.coroutines.flow.MutableStateFlow

import ru.torrazo.launcher.api.HttpEngine
import ru.torrazo.launcher.config.ConfigStore
import ru.torrazo.launcher.model.WindowPrefs
import ru.torrazo.launcher.system.DesktopShortcut
import ru.torrazo.launcher.system.MinecraftDetector
import ru.torrazo.launcher.system.SelfInstall
import ru.torrazo.launcher.system.SingleInstance
import ru.torrazo.launcher.ui.App
import ru.torrazo.launcher.ui.AutoLaunch
import ru.torrazo.launcher.ui.component.CloseWhilePlayingDialog
import ru.torrazo.launcher.ui.component.TitleBar
import ru.torrazo.launcher.ui.theme.AlteraTheme
import ru.torrazo.launcher.update.PendingUpdate

fun main(args: Array<String>) {
    // Any startup-time throw is appended with its stack trace to a log file in the user's home
    // directory before being rethrown, so it isn't lost when there is no console.
    try {
        launch(DesktopShortcut.parseLaunchArg(args))
    } catch (t: Throwable) {
        runCatching {
            val trace = t.stackTraceToString()
            // The log write is itself wrapped in runCatching, so a failure to write cannot hide
            // the original throwable, which is rethrown below.
            File(System.getProperty("user.home"), ".altera-launcher.log").appendText(
                "[${Instant.now()}] STARTUP CRASH on ${System.getProperty("os.name")} " +
                    "(${System.getProperty("os.arch")}), java ${System.getProperty("java.version")}:\n$trace\n",
            )
        }
        throw t
    }
}

private fun launch(autoLaunchInstanceId: String?) {
    // Before anything else: if the launcher had to be relocated out of a DMG, this process is done.
    if (SelfInstall.relocateFromDmgIfNeeded()) exitProcess(0)

    val mcDir = MinecraftDetector.detect()
    // What this start was asked to do: a plain show, or a launch of a specific instance.
    val startRequest = autoLaunchInstanceId?.let { SingleInstance.Request.Launch(it) } ?: SingleInstance.Request.Show

    // If another launcher already holds this Minecraft directory, it receives our request and this
    // process exits. Otherwise requests from later starts arrive here, stamped with System.nanoTime.
    // The instance is held for the rest of the process and released on shutdown.
    val incoming = MutableStateFlow<Pair<Long, AutoLaunch?>?>(null)
    // A null result means another launcher already took the request, so this start exits without
    // opening a window.
    val single = SingleInstance.acquire(mcDir, startRequest) { req ->
        incoming.value = System.nanoTime() to ((req as? SingleInstance.Request.Launch)?.let { AutoLaunch(it.instanceId) })
    } ?: exitProcess(0)
    Runtime.getRuntime().addShutdownHook(Thread { single.close() })

    application {
        val autoLaunchState = remember { mutableStateOf(autoLaunchInstanceId?.let { AutoLaunch(it) }) }
        val autoLaunch by autoLaunchState
        // A config that fails to load falls back to the default 1100×720 centered floating window
        // instead of stopping startup.
        val savedWindow = remember { runCatching { ConfigStore.load().window }.getOrNull() }
        val windowState = rememberWindowState(
            size = DpSize(width = (savedWindow?.width ?: 1100).dp, height = (savedWindow?.height ?: 720).dp),
            position = savedWindow?.let { s -> if (s.x != null && s.y != null) WindowPosition(s.x.dp, s.y.dp) else WindowPosition(Alignment.Center) } ?: WindowPosition(Alignment.Center),
            placement = if (savedWindow?.maximized == true) WindowPlacement.Maximized else WindowPlacement.Floating,
        )
        val askCloseState = remember { mutableStateOf(false) }
        var askClose by askCloseState

        Window(
            onCloseRequest = RequestCloseAction(askCloseState, windowState, this),
            state = windowState,
            title = "Altera Launcher",
            icon = painterResource("icon.png"),
            undecorated = true,
        ) {
            window.minimumSize = Dimension(900, 600)

            // Each request from another start brings this window to the front and, if it names an
            // instance, switches the auto-launch target.
            // A plain Show request leaves the current auto-launch target unchanged.
            LaunchedEffect(Unit) { collectAutoLaunch(incoming, windowState, this@Window, autoLaunchState) }

            AlteraTheme {
                // Software render APIs share the "SOFTWARE" name prefix.
                val software = window.renderApi.name.startsWith("SOFTWARE")
                App(
                    titleBar = { TitleBar(window, onMinimize = { windowState.isMinimized = true }, onToggleMaximize = {
                        windowState.placement = if (windowState.placement == WindowPlacement.Maximized) WindowPlacement.Floating else WindowPlacement.Maximized
                    }, onClose = CloseRequestAction(askCloseState, windowState, this@application)) },
                    onMinimizeWindow = { windowState.isMinimized = true },
                    // Bring the window back to the foreground: clear the minimized bit and raise it.
                    onRestoreWindow = {
                        windowState.isMinimized = false
                        window.toFront()
                    },
                    windowMinimized = windowState.isMinimized,
                    softwareRender = software,
                    autoLaunch = autoLaunch,
                )

                if (askClose) {
                    // Minimizing dismisses the prompt and keeps the game and launcher running;
                    // only onClose goes on to quit.
                    CloseWhilePlayingDialog(onMinimize = { askClose = false; windowState.isMinimized = true }, onClose = QuitAction(windowState, this@application), onDismiss = { askClose = false })
                }
            }
        }
    }
}

// Saves the window geometry, applies any pending update and exits.
internal fun quit(windowState: WindowState, app: ApplicationScope) {
    // Geometry is saved before the update is applied and the HTTP engine is closed, while
    // the window state is still live.
    saveWindow(windowState)
    PendingUpdate.applyOnExit()
    HttpEngine.close()
    app.exitApplication()
}

// While the game is running, ask before closing; otherwise quit right away.
internal fun requestClose(askClose: MutableState<Boolean>, windowState: WindowState, app: ApplicationScope) {
    // Closing from the title bar and from the window system both pass through here, so
    // neither can skip the prompt while the game runs.
    if (PendingUpdate.gameRunning) askClose.value = true else quit(windowState, app)
}

// Persist the current (or, when maximized, the restored-size) window geometry so it reopens the same way.
private fun saveWindow(state: WindowState) {
    // Any failure while saving geometry is swallowed so it can never block the exit that follows.
    runCatching {
        val maximized = state.placement == WindowPlacement.Maximized
        // Sizes and coordinates are truncated from dp to whole numbers; an unspecified position
        // stores null for both x and y, which reopens the window centered.
        val size = WindowPrefs(width = state.size.width.value.toInt(), height = state.size.height.value.toInt(),
            x = state.position.let { if (it.isSpecified) it.x.value.toInt() else null }, y = state.position.let { if (it.isSpecified) it.y.value.toInt() else null },
            maximized = maximized)
        val current = ConfigStore.load()
        // While maximized, keep the previous restored bounds and only flip the maximized flag, so un-maximizing next
        // launch restores a sensible size rather than the screen-sized one.
        val toStore = if (maximized) (current.window ?: WindowPrefs()).copy(maximized = true) else size
        ConfigStore.save(current.copy(window = toStore))
    }
}
