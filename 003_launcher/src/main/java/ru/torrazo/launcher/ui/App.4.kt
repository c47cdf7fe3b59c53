package ru.torrazo.launcher.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import ru.torrazo.launcher.api.AlteraApi
import ru.torrazo.launcher.auth.AuthSession
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.ui.component.LaunchBar
import ru.torrazo.launcher.ui.component.NavRail
import ru.torrazo.launcher.ui.glass.UiQuality
import ru.torrazo.launcher.ui.viewmodel.HomeViewModel
import ru.torrazo.launcher.ui.viewmodel.InstancesViewModel
import ru.torrazo.launcher.ui.viewmodel.LaunchState

// Main window layout: navigation rail, screen content and the launch bar.
@Composable
private fun MainContent(
    session: AuthSession?,
    nickname: String,
    onNicknameChange: (String) -> Unit,
    onLoginClick: () -> Unit,
    onLogout: () -> Unit,
    onMinimizeWindow: () -> Unit = {},
    onRestoreWindow: () -> Unit = {},
    onGameRunning: (Boolean) -> Unit = {},
    onHomeLoading: (newsLoading: Boolean, statusLoading: Boolean) -> Unit = { _, _ -> },
    /**
     * Однократный запрос на авто-запуск: выбирает нужный инстанс и, если игра
     * простаивает, стартует её тем же путём, что и кнопка «Играть».
     * Один запрос — один запуск.
     */
    autoLaunch: AutoLaunch? = null,
) {
    // A non-null previewStartScreen() overrides the initial screen; otherwise navigation starts on
    // HOME.
    var navState by remember { mutableStateOf<NavState>(NavState.SidebarScreen(previewStartScreen() ?: Screen.HOME)) }
    
    // Shared ViewModels
    val homeViewModel = remember { HomeViewModel().also { it.loadData() } }
    val instancesViewModel = remember { InstancesViewModel() }
    // Напоминания о KoTH.
    ru.torrazo.launcher.ui.component.KothReminderEffect(homeViewModel)
    // Lazy-loaded content ViewModels (loaded on first visit to each screen)
    val modsViewModel = remember { mutableStateOf<ru.torrazo.launcher.ui.viewmodel.ModsViewModel?>(null) }
    val shadersViewModel = remember { mutableStateOf<ru.torrazo.launcher.ui.viewmodel.ShadersViewModel?>(null) }
    
    // Instances registry
    val registry by instancesViewModel.registry.collectAsState()
    // This falls back to the registry's active id, then to its first entry, then to a built-in
    // official instance. Play and the launch bar therefore always have an instance, even with an
    // empty registry.
    val activeInstance = remember(registry) {
        registry.instances.firstOrNull { it.id == registry.activeId }
            ?: registry.instances.firstOrNull()
            ?: Instance(
                id = "altera-rp-s3",
                name = "Altera RP",
                version = "1.21.11",
                ramMb = ru.torrazo.launcher.system.SystemInfo.getRecommendedRamMb(),
                isOfficial = true,
            )
    }
    
    val consoleOutput by homeViewModel.consoleOutput.collectAsState()
    val downloadMetrics by homeViewModel.downloadMetrics.collectAsState()
    val launchState by homeViewModel.launchState.collectAsState()
    val newsLoading by homeViewModel.isLoadingNews.collectAsState()
    val statusLoading by homeViewModel.isLoadingStatus.collectAsState()

    // Report Home's news/status loading state to the host.
    LaunchedEffect(newsLoading, statusLoading) {
        // This runs again whenever either flag changes, so the host always receives both current
        // values together.
        onHomeLoading(newsLoading, statusLoading)
    }

    // Report to the host whether the game is running.
    LaunchedEffect(launchState) {
        // Only Running counts as running. Every other state, including intermediate launch states,
        // reports false.
        val gameRunning = launchState is LaunchState.Running
        onGameRunning(gameRunning)
    }

    // Ready logic
    val isReady = AlteraApi.isValidNickname(nickname)
    // The closure captures activeInstance from the current composition and is rebuilt on each
    // recomposition.
    val onPlay: () -> Unit = { homeViewModel.launchGame(activeInstance, nickname, session) }

    // Авто-запуск: применяем запрос ровно один раз. Выбираем нужный инстанс и стартуем
    // игру тем же путём, что и кнопка «Играть», если ник валиден и игра простаивает (Idle/Error).
    LaunchedEffect(autoLaunch) {
        val request = autoLaunch ?: return@LaunchedEffect
        // The flag is flipped before the instance lookup, so a request is spent even when its
        // instance id is not found. A request object seen again after this composable re-enters
        // composition never launches a second time.
        if (!request.consumed.compareAndSet(false, true)) return@LaunchedEffect
        val target = instancesViewModel.instances.firstOrNull { it.id == request.instanceId } ?: return@LaunchedEffect
        instancesViewModel.setActive(target.id)
        // This reads launchState as of the composition that started this effect. A launch already
        // in progress (Running or any other state) blocks the auto-launch.
        val idle = launchState is LaunchState.Idle ||
            launchState is LaunchState.Error
        if (isReady && idle) {
            // This launches the target directly rather than through onPlay. Until the next
            // recomposition, onPlay still holds the previously active instance, even after
            // setActive.
            homeViewModel.launchGame(target, nickname, session)
        }
    }

    // Derive current sidebar screen for NavRail
    val currentScreen = when (val state = navState) {
        is NavState.SidebarScreen -> state.screen
        is NavState.Instances -> Screen.INSTANCES
        is NavState.InstanceDetail -> Screen.INSTANCES
        is NavState.BrowsingContent -> Screen.INSTANCES
    }
    
    // These are remembered so they persist across recompositions while one game run goes through
    // several launch states.
    var hasAutoSwitched by remember { mutableStateOf(false) }
    var hasMinimized by remember { mutableStateOf(false) }

    // Сворачиваем окно при запуске игры и восстанавливаем после её завершения.
    LaunchedEffect(Unit) {
        // One collector lives for the whole composition. Only Running, Idle and Error change the
        // flags; any other state leaves them as they are, so a multi-step launch minimizes at most
        // once.
        snapshotFlow { launchState }.collect { state ->
            if (state is LaunchState.Running) {
                // This jumps to HOME once per run, so the user can navigate away while the game
                // runs without being pulled back on every later emission.
                if (!hasAutoSwitched) {
                    hasAutoSwitched = true
                    navState = NavState.SidebarScreen(Screen.HOME)
                }
                if (!hasMinimized) {
                    hasMinimized = true
                    onMinimizeWindow()
                }
            } else if (state is LaunchState.Idle || state is LaunchState.Error) {
                // Resetting here lets the next run switch to HOME again. The window is restored
                // only if this run minimized it.
                hasAutoSwitched = false
                if (hasMinimized) {
                    hasMinimized = false
                    onRestoreWindow()
                }
            }
        }
    }
    
    // Cleanup
    DisposableEffect(Unit) {
        // The lazily created view models are null-checked because they exist only if their screen
        // was visited.
        onDispose {
            homeViewModel.dispose()
            instancesViewModel.dispose()
            modsViewModel.value?.dispose()
            shadersViewModel.value?.dispose()
        }
    }

    val serverStatus by homeViewModel.serverStatus.collectAsState()
    val kothSnapshot by homeViewModel.koth.collectAsState()
    val siteFeed by homeViewModel.feed.collectAsState()
    val announcements by homeViewModel.news.collectAsState()

    // Корневой узел держит фокус, чтобы хоткеи перехватывались здесь раньше детей:
    // Enter = «Играть», Esc = назад из детали инстанса.
    val rootFocus = remember { FocusRequester() }
    // requestFocus throws if the requester is not yet attached to a node. A failure here only
    // leaves hotkeys inactive until something else gives focus to the root.
    LaunchedEffect(Unit) { runCatching { rootFocus.requestFocus() } }

    // Preview handlers run before children see the event. Returning true consumes the key, so
    // Enter and Esc never reach focused children in these cases.
    Row(
        Modifier
            .fillMaxSize()
            .focusRequester(rootFocus)
            .focusable()
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when {
                    // Enter / Numpad-Enter запускают игру только на главном экране и когда она
                    // простаивает (Idle/Error) — иначе клавиша не перехватывается.
                    (e.key == Key.Enter || e.key == Key.NumPadEnter) &&
                        (navState as? NavState.SidebarScreen)?.screen == Screen.HOME &&
                        isReady && (launchState is LaunchState.Idle || launchState is LaunchState.Error) -> { onPlay(); true }
                    // Esc is handled only on instance detail. In BrowsingContent it falls through
                    // to the children.
                    e.key == Key.Escape && navState is NavState.InstanceDetail -> { navState = NavState.Instances; true }
                    else -> false
                }
            },
    ) {
        // Navigation rail
        NavRail(
            selectedScreen = currentScreen,
            onSelect = { screen ->
                navState = NavState.SidebarScreen(screen)
            }
        )

        // Main content column: vertical tab content + unified LaunchBar at bottom
        Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
            androidx.compose.foundation.layout.Box(
                modifier = Modifier.weight(1f).fillMaxWidth()
            ) {
                val motionEnabled = ru.torrazo.launcher.ui.glass.localMotionEnabled.current
                val animateNavigation = motionEnabled && ru.torrazo.launcher.ui.glass.localUiQuality.current != UiQuality.ECONOMY
                // The contentKey decides what counts as new content. Opening a different instance
                // id or query animates a swap, while the same key keeps the current content.
                AnimatedContent(
                    targetState = navState,
                    modifier = Modifier.fillMaxSize(),
                    transitionSpec = {
                        if (!animateNavigation) {
                            // A 1 ms fade keeps the same AnimatedContent path while making the
                            // swap effectively instant when motion is off or quality is ECONOMY.
                            fadeIn(animationSpec = tween(1)) togetherWith
                                fadeOut(animationSpec = tween(1))
                        } else {
                            // The outgoing screen fades in 70 ms while the new one takes 120 ms,
                            // so the old content is gone before the new one is fully visible.
                            fadeIn(animationSpec = tween(120)) togetherWith
                                fadeOut(animationSpec = tween(70))
                        }
                    },
                    contentKey = { state ->
                        when (state) {
                            is NavState.SidebarScreen -> "sidebar-${state.screen.name}"
                            is NavState.Instances -> "instances"
                            is NavState.InstanceDetail -> "instance-${state.instanceId}"
                            is NavState.BrowsingContent -> "browsing-${state.query}"
                        }
                    },
                ) { state ->
                    when (state) {
                        is NavState.Instances -> {
                            InstancesScreen(
                                viewModel = instancesViewModel,
                                onInstanceClick = { id -> navState = NavState.InstanceDetail(id) },
                            )
                        }
                        is NavState.InstanceDetail -> {
                            ru.torrazo.launcher.ui.screen.InstanceDetailScreen(
                                instanceId = state.instanceId,
                                viewModel = instancesViewModel,
                                onBack = { navState = NavState.Instances },
                                onPlay = { instance ->
                                    instancesViewModel.setActive(instance.id)
                                    onPlay()
                                },
                                onBrowseContent = { query ->
                                    navState = NavState.BrowsingContent(query)
                                },
                            )
                        }
                        is NavState.BrowsingContent -> {
                            // The mods view model is created on first use and kept in shared
                            // state, so BrowseScreen and the MODS tab share one instance. The
                            // dispose handler releases it.
                            ru.torrazo.launcher.ui.screen.BrowseScreen(
                                initialQuery = state.query,
                                viewModel = modsViewModel.value
                                    ?: ru.torrazo.launcher.ui.viewmodel.ModsViewModel().also { modsViewModel.value = it },
                                instances = registry.instances,
                                onBack = { navState = NavState.Instances },
                            )
                        }
                        is NavState.SidebarScreen -> {
                            when (state.screen) {
                                Screen.HOME -> {
                                    HomeScreen(
                                        viewModel = homeViewModel,
                                        nickname = nickname,
                                        consoleOutput = consoleOutput,
                                        isLoggedIn = session != null,
                                        activeInstance = activeInstance,
                                        modifier = Modifier.fillMaxSize(),
                                        canPlay = isReady,
                                        launchState = launchState,
                                        onPlayClick = onPlay,
                                        sessionKothSnapshot = kothSnapshot,
                                        siteFeed = siteFeed,
                                        announcements = announcements,
                                    )
                                }
                                Screen.INSTANCES -> {
                                    InstancesScreen(
                                        viewModel = instancesViewModel,
                                        onInstanceClick = { id -> navState = NavState.InstanceDetail(id) },
                                    )
                                }
                                Screen.PROFILE -> {
                                    ProfileScreen(
                                        session = session,
                                        onLoginClick = onLoginClick,
                                        modifier = Modifier.fillMaxSize(),
                                    )
                                }
                                // Landing on any of these screens immediately redirects to HOME,
                                // so the rail never stays on them.
                                Screen.NEWS_SITE, Screen.NEWS_ARTICLE, Screen.STATUS -> {
                                    // У этих экранов нет собственного содержимого — возвращаемся на главную.
                                    LaunchedEffect(Unit) { navState = NavState.SidebarScreen(Screen.HOME) }
                                }
                                Screen.MODS -> {
                                    // Same lazy creation as in browsing. Once created, it lives
                                    // until this composable leaves composition.
                                    val vm = modsViewModel.value ?: ru.torrazo.launcher.ui.viewmodel.ModsViewModel().also { modsViewModel.value = it }
                                    ModsScreen(
                                        viewModel = vm,
                                        activeInstance = activeInstance,
                                        modifier = Modifier.fillMaxSize()
                                    )
                                }
                                Screen.SHADERS -> {
                                    // The shaders view model is created only on the first visit to
                                    // SHADERS; before that, the dispose handler skips it.
                                    val vm = shadersViewModel.value ?: ru.torrazo.launcher.ui.viewmodel.ShadersViewModel().also { shadersViewModel.value = it }
                                    ru.torrazo.launcher.ui.screen.ShadersScreen(
                                        viewModel = vm,
                                        activeInstance = activeInstance,
                                        modifier = Modifier.fillMaxSize()
                                    )
                                }
                                // SERVERS, SETTINGS and UPDATER render an empty content area; only
                                // the rail and launch bar remain.
                                Screen.SERVERS -> {}
                                Screen.SETTINGS -> {}
                                Screen.UPDATER -> {}
                            }
                        }
                    }
                }
            }

            LaunchBar(
                instances = registry.instances,
                activeInstance = activeInstance,
                onInstanceSelected = { instance -> instancesViewModel.setActive(instance.id) },
                session = session,
                nickname = nickname,
                onNicknameChange = onNicknameChange,
                onLoginClick = onLoginClick,
                onLogout = onLogout,
                onProfile = { navState = NavState.SidebarScreen(Screen.PROFILE) },
                launchState = launchState,
                onStop = { homeViewModel.stopGame() },
                serverStatus = serverStatus,
                canPlay = isReady,
                onPlay = onPlay,
                snapshot = downloadMetrics,
            )
        }
    }
}
