/*
 * Composes the launcher's main window: a title bar, an update dialog, the navigable content, and a
 * login overlay drawn over that content. AppContent owns the auth and update view models and the
 * nickname. It passes the nickname and the authorized session down to MainContent. MainContent
 * keeps a NavState and four view models, and maps each state to a screen through AnimatedContent.
 * Play actions go to the home view model, and every view model is released through a
 * DisposableEffect when its composable leaves composition.
 */
package ru.torrazo.launcher.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.torrazo.launcher.api.AlteraApi
import ru.torrazo.launcher.auth.AuthSession
import ru.torrazo.launcher.config.ConfigStore
import ru.torrazo.launcher.ui.screen.HomeScreen
import ru.torrazo.launcher.ui.screen.InstanceDetailScreen
import ru.torrazo.launcher.ui.screen.InstanceModsScreen
import ru.torrazo.launcher.ui.screen.InstancesScreen
import ru.torrazo.launcher.ui.screen.LoginScreen
import ru.torrazo.launcher.ui.screen.ModsScreen
import ru.torrazo.launcher.ui.screen.NewsScreen
import ru.torrazo.launcher.ui.screen.SettingsScreen
import ru.torrazo.launcher.ui.screen.ShadersScreen
import ru.torrazo.launcher.ui.theme.AlteraMotion
import ru.torrazo.launcher.ui.viewmodel.AuthState
import ru.torrazo.launcher.ui.viewmodel.AuthViewModel
import ru.torrazo.launcher.ui.viewmodel.HomeViewModel
import ru.torrazo.launcher.ui.viewmodel.InstancesViewModel
import ru.torrazo.launcher.ui.viewmodel.ModsViewModel
import ru.torrazo.launcher.ui.viewmodel.ShadersViewModel
import ru.torrazo.launcher.ui.viewmodel.UpdateState
import ru.torrazo.launcher.ui.viewmodel.UpdateViewModel

@Composable
private fun AppContent(
    titleBar: @Composable () -> Unit,
    onMinimizeWindow: () -> Unit,
    onRestoreWindow: () -> Unit,
    onGameRunning: (Boolean) -> Unit,
    onHomeLoading: (Boolean, Boolean) -> Unit,
    autoLaunch: AutoLaunch? = null,
) {
    // Remembered, so recomposition reuses it; a new instance is created only if AppContent leaves
    // and re-enters composition.
    val authViewModel = remember { AuthViewModel() }
    val authState by authViewModel.state.collectAsStateWithLifecycle()
    // Starts from the saved config. A missing nickname, a stored one that fails isValidNickname,
    // or an exception from loading all give an empty string.
    var nickname by rememberSaveable {
        mutableStateOf(
            runCatching { ConfigStore.load().nickname?.takeIf(AlteraApi::isValidNickname).orEmpty() }
                .getOrDefault("")
        )
    }

    // Writes the nickname to the launcher config; any failure is ignored.
    fun persistNickname(nick: String) {
        runCatching {
            val config = ConfigStore.load()
            // Reloads the config on each call so copy keeps the other fields current. It skips the
            // write when the stored nickname already matches.
            if (config.nickname != nick) {
                ConfigStore.save(config.copy(nickname = nick))
            }
        }
    }

    // This is only a request flag; the overlay also needs a non-Authorized state. A successful
    // login hides the overlay while this stays true, so the overlay shows again if the state later
    // leaves Authorized.
    var showLogin by remember { mutableStateOf(false) }

    val updateViewModel = remember { UpdateViewModel() }
    val updateState by updateViewModel.state.collectAsStateWithLifecycle()

    // Runs disposeUpdate when AppContent leaves composition; the key never changes because the
    // view model is remembered.
    DisposableEffect(updateViewModel) { onDispose { updateViewModel.disposeUpdate() } }

    Column(Modifier.fillMaxSize()) {
        titleBar()
        // The click reads the current state into a local val because a delegated property cannot
        // be smart-cast. The download starts only in the Available state; in any other state the
        // click does nothing.
        UpdateDialog(
            updateState = updateState,
            onUpdate = {
                val avail = updateState
                if (avail is UpdateState.Available) {
                    updateViewModel.download(avail.info)
                }
            },
        )
        Box(Modifier.fillMaxSize()) {
            // The session is non-null only while the auth state is Authorized, so every play check
            // downstream depends on a completed login.
            MainContent(
                nickname = nickname,
                session = (authState as? AuthState.Authorized)?.session,
                onNicknameChange = { nick ->
                    nickname = nick
                    if (AlteraApi.isValidNickname(nick)) {
                        // Every edit updates the in-memory nickname, but only valid values are
                        // persisted. Partial input therefore never overwrites the saved nickname.
                        persistNickname(nick)
                    }
                },
                onLoginClick = { showLogin = true },
                onGameRunning = onGameRunning,
                onHomeLoading = onHomeLoading,
            )
            // Declared after MainContent inside the same Box, so it is drawn on top of it and
            // fills it.
            LoginOverlay(visible = showLogin && authState !is AuthState.Authorized) {
                // Closing clears the login flow in the view model and drops the request flag, so
                // both sides agree the overlay is gone.
                LoginScreen(
                    authViewModel,
                    onClose = {
                        authViewModel.dismissLogin()
                        showLogin = false
                    },
                )
            }
        }
    }
}

@Composable
private fun LoginOverlay(
    visible: Boolean,
    content: @Composable () -> Unit,
) {
    // Fades in over 220 ms with the shared motion easing and out over 140 ms with the default
    // easing.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(tween(220, easing = AlteraMotion.easing)),
        exit = fadeOut(tween(140)),
        modifier = Modifier.fillMaxSize(),
    ) {
        content()
    }
}

@Composable
private fun MainContent(
    nickname: String,
    session: AuthSession?,
    onNicknameChange: (String) -> Unit,
    onLoginClick: () -> Unit,
    onGameRunning: (Boolean) -> Unit = {},
    onHomeLoading: (Boolean, Boolean) -> Unit = { _, _ -> },
) {
    // Plain remember, so navigation resets to the home sidebar screen whenever MainContent
    // re-enters composition.
    var navState by remember { mutableStateOf<NavState>(NavState.SidebarScreen("home")) }

    // View models live with this content and are released explicitly when it leaves composition.
    val homeViewModel = remember { HomeViewModel() }
    val instancesViewModel = remember { InstancesViewModel() }
    val modsViewModel by remember { mutableStateOf(ModsViewModel()) }
    val shadersViewModel by remember { mutableStateOf(ShadersViewModel()) }

    // The Unit key makes this run once; all four dispose calls fire together when MainContent
    // leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            homeViewModel.disposeHome()
            instancesViewModel.disposeInstances()
            modsViewModel.disposeMods()
            shadersViewModel.disposeShaders()
        }
    }

    // Collected once here, so the home callbacks and the mods and shaders screens resolve instance
    // ids against the same registry snapshot.
    val instancesRegistry by instancesViewModel.registry.collectAsStateWithLifecycle()

    // Requires both a session and a valid nickname; for example, a logged-in user with an empty
    // nickname gets false, and Play in the instance screens does nothing.
    val canPlay = session != null && AlteraApi.isValidNickname(nickname)

    // Read during composition. When it is false, both fade durations below become 0 and screen
    // switches are instant.
    val animateNavigation = AlteraMotion.animationsEnabled

    // The new screen fades in over 180 ms while the old one fades out over 100 ms. Using null
    // drops the size transform, so the container does not animate between screen sizes.
    AnimatedContent(
        targetState = navState,
        // One key per destination and instance, so switching instances counts as a new screen.
        contentKey = { state ->
            when (state) {
                is NavState.SidebarScreen -> "screen:${state.screen}"
                is NavState.Instances -> "instances"
                is NavState.InstanceDetail -> "detail:${state.instance.id}"
                is NavState.BrowsingContent -> "browse:${state.instance.id}:${state.contentType}"
            }
        },
        transitionSpec = {
            (fadeIn(tween(if (animateNavigation) 180 else 0, easing = AlteraMotion.easing)) togetherWith
                fadeOut(tween(if (animateNavigation) 100 else 0))) using null
        },
    ) { state ->
        when (state) {
            is NavState.SidebarScreen -> {
                // A screen name outside these six renders nothing.
                when (state.screen) {
                    "home" -> HomeScreen(
                        nickname = nickname,
                        onNicknameChange = onNicknameChange,
                        onLoginClick = onLoginClick,
                        onManageMods = { instanceId ->
                            instancesRegistry.instances.firstOrNull { it.id == instanceId }?.let {
                                // If the id is no longer in the registry, the lookup yields null
                                // and navigation does not happen.
                                navState = NavState.BrowsingContent(it, "mods")
                            }
                        },
                        onQuickPlay = { instanceId ->
                            instancesRegistry.instances.firstOrNull { it.id == instanceId }?.let {
                                // The quickPlay flag marks launches started from the home screen;
                                // other launch sites use the default.
                                homeViewModel.launchGame(it, nickname, session, quickPlay = true)
                            }
                        },
                        homeViewModel = homeViewModel,
                    )
                    "instances" -> InstancesScreen(
                        onOpenInstance = { navState = NavState.InstanceDetail(it) },
                        onPlay = {
                            if (canPlay) homeViewModel.launchGame(it, nickname, session)
                        },
                        instancesViewModel = instancesViewModel,
                        modsViewModel = modsViewModel,
                    )
                    "mods" -> ModsScreen(
                        instancesRegistry = instancesRegistry,
                        modsViewModel = modsViewModel,
                    )
                    "shaders" -> ShadersScreen(
                        instancesRegistry = instancesRegistry,
                        shadersViewModel = shadersViewModel,
                    )
                    "news" -> NewsScreen()
                    "settings" -> SettingsScreen()
                }
            }

            is NavState.Instances -> InstancesScreen(
                onOpenInstance = { navState = NavState.InstanceDetail(it) },
                onPlay = {
                    if (canPlay) homeViewModel.launchGame(it, nickname, session)
                },
                onBack = { navState = NavState.SidebarScreen("home") },
                instancesViewModel = instancesViewModel,
                modsViewModel = modsViewModel,
            )

            is NavState.InstanceDetail -> {
                // Back goes to NavState.Instances, the standalone list with its own back-to-home
                // action, not to the sidebar instances screen.
                InstanceDetailScreen(
                    instance = state.instance,
                    onBack = { navState = NavState.Instances },
                    onManageMods = {
                        navState = NavState.BrowsingContent(state.instance, "mods")
                    },
                    onManageShaders = {
                        navState = NavState.BrowsingContent(state.instance, "shaders")
                    },
                    onPlayWorld = { inst, world ->
                        if (canPlay) homeViewModel.launchGame(inst, nickname, session, world)
                    },
                    homeViewModel = homeViewModel,
                )
            }

            is NavState.BrowsingContent -> {
                // Mods and shaders share this screen, told apart by contentType "mods" or
                // "shaders". Back always returns to the detail view of the same instance, even
                // when this was opened from the home screen.
                InstanceModsScreen(
                    instance = state.instance,
                    instancesRegistry = instancesRegistry,
                    contentType = state.contentType,
                    onBack = { navState = NavState.InstanceDetail(state.instance) },
                    modsViewModel = modsViewModel,
                    shadersViewModel = shadersViewModel,
                )
            }
        }
    }

}
