package ru.torrazo.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ru.torrazo.launcher.config.ConfigStore
import ru.torrazo.launcher.instance.InstanceRegistryManager
import ru.torrazo.launcher.ui.component.UpdateBanner
import ru.torrazo.launcher.ui.viewmodel.AuthState
import ru.torrazo.launcher.ui.viewmodel.AuthViewModel
import ru.torrazo.launcher.ui.viewmodel.UpdateViewModel

// Wires auth and update state to the title bar, the update banner,
// the main content and the login overlay.
@Composable
private fun AppContent(
    titleBar: @Composable () -> Unit,
    onMinimizeWindow: () -> Unit,
    onRestoreWindow: () -> Unit,
    onGameRunning: (Boolean) -> Unit,
    onHomeLoading: (loading: Boolean, cooldown: Boolean) -> Unit,
    autoLaunch: AutoLaunch? = null
) {
    // Auto-login starts once, when this composable first enters the composition, not on every
    // recomposition.
    val authViewModel = remember { AuthViewModel().apply { tryAutoLogin() } }
    val authState by authViewModel.state.collectAsState()
    val session = (authState as? AuthState.LoggedIn)?.session

    var nickname by remember { mutableStateOf(ConfigStore.load().nickname) }
    LaunchedEffect(session?.username) {
        val un = session?.username ?: return@LaunchedEffect
        // A logged-in username overrides the stored nickname and is persisted. On logout the key
        // turns null and the last nickname stays.
        if (un != nickname) { nickname = un; persistNickname(un) }
    }

    // Login overlay visibility
    var showLogin by remember { mutableStateOf(false) }
    // When login succeeds, hide the overlay. This LaunchedEffect is keyed on authState
    // so it re-fires on the state transition to LoggedIn — initial compose + any re-login.
    LaunchedEffect(authState) {
        if (authState is AuthState.LoggedIn) showLogin = false
    }

    // Update check
    val updateViewModel = remember { UpdateViewModel(InstanceRegistryManager.sharedDir).apply { checkForUpdate() } }
    val updateState by updateViewModel.state.collectAsState()

    // Clean up when the composition leaves
    DisposableEffect(Unit) {
        onDispose {
            // Runs when AppContent leaves the composition, including on window close.
            updateViewModel.cleanupDownloads()
        }
    }

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        titleBar()

        UpdateBanner(
            updateState,
            {
                // One button both starts the download and, once it is ready, applies it.
                if (updateState.updateReady) {
                    // Apply and close
                    if (updateViewModel.apply()) {
                        // Exit only when apply reports success. On failure the launcher stays
                        // open.
                        Runtime.getRuntime().exit(0)
                    }
                } else {
                    updateViewModel.download()
                }
            },
            {
                // Apply and close
                if (updateViewModel.apply()) {
                    Runtime.getRuntime().exit(0)
                }
            },
            { updateViewModel.dismiss() }
        )

        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // While auth is Loading the box stays empty, so MainContent is never given a null
            // session that is only waiting on auto-login.
            when (authState) {
                is AuthState.Loading -> {}
                else -> MainContent(
                    session,
                    nickname,
                    { nickname = it },
                    { showLogin = true },
                    { authViewModel.logout() },
                    onMinimizeWindow,
                    onRestoreWindow,
                    onGameRunning,
                    onHomeLoading,
                    autoLaunch
                )
            }

            // Login overlay
            LoginOverlay(showLogin) {
                // Declared after MainContent in the same Box, so the overlay draws on top of it.
                loginContent(authViewModel, onDismiss = { showLogin = false })
            }
        }
    }
}
