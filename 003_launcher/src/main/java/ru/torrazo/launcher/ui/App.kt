/*
 * Builds the launcher's root Compose UI. App picks a render quality and exposes four composition
 * locals: the quality, a motion flag, the scene backdrop layer and the reveal flag. The first
 * AppContent stacks the backdrop scene, the auth-aware content and the splash screen in one Box.
 * The second AppContent tracks auth and self-update state, keeps the nickname in step with the
 * config and overlays the login screen. MainContent owns navigation, the shared view models and
 * the launch bar, and MainContentPage maps each navigation state to a screen. Launch state flows
 * up through callbacks to switch motion off and to minimize or restore the window, while Home's
 * loading flags drive splash progress.
 */
package ru.torrazo.launcher.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalWindowInfo
import kotlinx.coroutines.flow.FlowCollector
import ru.torrazo.launcher.api.AlteraApi
import ru.torrazo.launcher.auth.AuthSession
import ru.torrazo.launcher.config.ConfigStore
import ru.torrazo.launcher.diagnostic.DiagnosticReport
import ru.torrazo.launcher.feed.LauncherFeed
import ru.torrazo.launcher.instance.InstanceRegistryManager
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.model.InstanceRegistry
import ru.torrazo.launcher.model.NewsItem
import ru.torrazo.launcher.model.ServerStatus
import ru.torrazo.launcher.ui.component.LaunchBar
import ru.torrazo.launcher.ui.component.NavRail
import ru.torrazo.launcher.ui.component.UpdateBanner
import ru.torrazo.launcher.ui.glass.AlteraScene
import ru.torrazo.launcher.ui.glass.LocalBackdrop
import ru.torrazo.launcher.ui.glass.LocalMotionEnabled
import ru.torrazo.launcher.ui.glass.LocalRevealed
import ru.torrazo.launcher.ui.glass.LocalUiQuality
import ru.torrazo.launcher.ui.glass.UiQuality
import ru.torrazo.launcher.ui.screen.ConsoleScreen
import ru.torrazo.launcher.ui.screen.GuideScreen
import ru.torrazo.launcher.ui.screen.HomeScreen
import ru.torrazo.launcher.ui.screen.InstanceDetailScreen
import ru.torrazo.launcher.ui.screen.InstancesScreen
import ru.torrazo.launcher.ui.screen.LoginScreen
import ru.torrazo.launcher.ui.screen.ModsScreen
import ru.torrazo.launcher.ui.screen.NewsScreen
import ru.torrazo.launcher.ui.screen.ProfileScreen
import ru.torrazo.launcher.ui.screen.ScreenshotsScreen
import ru.torrazo.launcher.ui.screen.SettingsScreen
import ru.torrazo.launcher.ui.screen.SplashScreen
import ru.torrazo.launcher.ui.screen.WorldScreen
import ru.torrazo.launcher.ui.theme.AlteraMotion
import ru.torrazo.launcher.ui.viewmodel.AuthState
import ru.torrazo.launcher.ui.viewmodel.AuthViewModel
import ru.torrazo.launcher.ui.viewmodel.HomeViewModel
import ru.torrazo.launcher.ui.viewmodel.InstancesViewModel
import ru.torrazo.launcher.ui.viewmodel.KothSnapshot
import ru.torrazo.launcher.ui.viewmodel.LaunchState
import ru.torrazo.launcher.ui.viewmodel.ModsViewModel
import ru.torrazo.launcher.ui.viewmodel.UpdateState
import ru.torrazo.launcher.ui.viewmodel.UpdateViewModel

/**
 * Root entry point for the host window. A null titleBar or null window callback is replaced by a
 * no-op further down, so passing null behaves the same as leaving the default.
 */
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
        // The config is only loaded when the system property is absent, because the elvis operator
        // short-circuits on a non-null property.
        val override = System.getProperty("altera.ui.quality") ?: ConfigStore.load().uiQuality
        // Whenever fromConfig yields null, the render type decides: software rendering gives
        // ECONOMY and anything else gives FULL. The remember has no keys, so the result is fixed
        // for the lifetime of this composition, and later changes to softwareRender or the config
        // are not picked up.
        UiQuality.fromConfig(override) ?: if (softwareRender) UiQuality.ECONOMY else UiQuality.FULL
    }
    // Пока идёт игра, анимации отключаются.
    val gameRunning = remember { mutableStateOf(false) }
    // Анимации включены только в фокусе, в не свёрнутом окне и без запущенной игры.
    val focused = LocalWindowInfo.current.isWindowFocused
    // This is recomputed on every recomposition. Because it reads gameRunning.value, flipping that
    // state from MainContent recomposes App and updates LocalMotionEnabled for the whole tree.
    val motion = focused && !windowMinimized && !gameRunning.value

    // There is a single layer for the whole composition. It is recorded into by the scene modifier
    // below and handed to descendants through LocalBackdrop.
    val backdrop = rememberGraphicsLayer()

    // Пара флагов загрузки главного экрана; каждый завершённый добавляет 0.33 к прогрессу запуска.
    val homeLoading = remember { mutableStateOf(true to true) }

    // Becomes true once the splash starts leaving, through onLeaving, and is then exposed as
    // LocalRevealed.
    val revealed = remember { mutableStateOf(false) }
    // Becomes true once the splash has finished. After that the splash is dropped from composition
    // and never shown again in this composition.
    val splashDone = remember { mutableStateOf(false) }
    val finished = arrayOf(
        !homeLoading.value.first, !homeLoading.value.second,
    )
    // Worked values: with nothing finished the progress is 0.34; with one flag done it is 0.34 +
    // 0.33 = 0.67; with both done it is about 1.0. Only the last case reaches the 0.99 ready
    // threshold used below.
    val startupProgress = 0.34f + finished.count { it } * 0.33f

    // All four locals are provided above AppContent, so every screen and glass component below
    // reads the same quality, motion, backdrop and reveal values.
    CompositionLocalProvider(
        LocalUiQuality provides quality,
        LocalMotionEnabled provides motion,
        // На ECONOMY backdrop не передаётся.
        LocalBackdrop provides if (quality != UiQuality.ECONOMY) backdrop else null,
        LocalRevealed provides revealed.value,
    ) {
        // Calls the first AppContent overload, the one whose first parameter is a GraphicsLayer.
        // That overload in turn calls the second overload.
        AppContent(backdrop, titleBar ?: {}, onMinimizeWindow ?: {}, onRestoreWindow ?: {}, autoLaunch, startupProgress, gameRunning, homeLoading, splashDone, revealed)
    }
}

/** Рендерит лаунчер. */
@Composable
private fun AppContent(
    // Сцену записываем в GraphicsLayer backdrop и тут же рисуем его:
    // один снимок сцены за кадр.
    backdrop: GraphicsLayer,
    titleBar: @Composable () -> Unit,
    onMinimizeWindow: () -> Unit,
    onRestoreWindow: () -> Unit,
    autoLaunch: AutoLaunch?,
    startupProgress: Float,
    gameRunning: MutableState<Boolean>,
    // Пара флагов загрузки главного экрана: новости и статус.
    homeLoading: MutableState<Pair<Boolean, Boolean>>,
    splashDone: MutableState<Boolean>,
    revealed: MutableState<Boolean>,
) {
        // Box children stack in declaration order: the scene is at the bottom, the launcher
        // content sits above it, and the splash, while present, covers both.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The scene fills the window behind everything else; its drawing is captured by the
            // modifier below.
            AlteraScene(
                Modifier
                    .fillMaxSize()
                    .drawWithContent {
                        // Recording captures the scene's own drawing into the shared layer.
                        // Without this step, LocalBackdrop consumers would sample an empty layer.
                        backdrop.record {
                            this@drawWithContent.drawContent()
                        }
                        // The recorded layer has to be drawn explicitly. Recording alone does not
                        // put the scene on screen, so removing this line leaves the background
                        // blank.
                        drawLayer(backdrop)
                    },
            )

            // The game-running and home-loading callbacks write straight into the state holders
            // that App created, which closes the loop back to motion and startupProgress.
            AppContent(titleBar, onMinimizeWindow, onRestoreWindow, { gameRunning.value = it },
                { news, status -> homeLoading.value = news to status }, autoLaunch)

            // Once splashDone is true, the splash is never recomposed again, even if the loading
            // flags change later.
            if (!splashDone.value) {
                // ready turns on from 0.99f, so a progress of 0.995f already counts.
                SplashScreen(
                    progress = startupProgress,
                    ready = startupProgress >= 0.99f,
                    onLeaving = { revealed.value = true },
                    onFinished = { splashDone.value = true },
                )
            }
        }
}

/**
 * The property value must equal a Screen entry name exactly, including case. A missing or unknown
 * value gives null, and MainContent then starts on HOME.
 */
private fun previewStartScreen(): Screen? =
    System.getProperty("altera.preview.screen")
        ?.let { name -> Screen.entries.firstOrNull { it.name == name } }

// Wires auth and update state to the title bar, the update banner,
// the main content and the login overlay.
@Composable
private fun AppContent(
    titleBar: @Composable () -> Unit,
    onMinimizeWindow: () -> Unit,
    onRestoreWindow: () -> Unit,
    onGameRunning: (Boolean) -> Unit,
    onHomeLoading: (newsLoading: Boolean, statusLoading: Boolean) -> Unit,
    autoLaunch: AutoLaunch? = null
) {
    // The view model is created once per composition, and auto-login is started as part of its
    // creation. The first state it emits is whatever AuthViewModel starts with.
    val authViewModel = remember { AuthViewModel().apply { tryAutoLogin() } }
    val authState by authViewModel.state.collectAsState()
    // The session is null in every auth state except LoggedIn, and that null is what MainContent
    // and the screens receive when logged out.
    val session = (authState as? AuthState.LoggedIn)?.session

    // The nickname starts from the saved config. It can later be replaced by the session's
    // username or by user edits.
    var nickname by remember { mutableStateOf(ConfigStore.load().nickname) }
    // Keyed on the username, so it re-runs only when the logged-in name changes. On logout the
    // username is null and the effect returns early, leaving the current nickname untouched.
    LaunchedEffect(session?.username) {
        val un = session?.username ?: return@LaunchedEffect
        // The account name overwrites a different local nickname and is saved. When the two names
        // are equal, nothing is written.
        if (un != nickname) { nickname = un; persistNickname(un) }
    }

    // Login overlay visibility
    var showLogin by remember { mutableStateOf(false) }
    // When login succeeds, hide the overlay. This LaunchedEffect is keyed on authState
    // so it re-fires on the state transition to LoggedIn — initial compose + any re-login.
    LaunchedEffect(authState) {
        // Any state other than LoggedIn leaves the overlay as it is. Closing it manually is
        // handled by onClose below.
        if (authState is AuthState.LoggedIn) showLogin = false
    }

    // Update check
    val updateViewModel = remember { UpdateViewModel(InstanceRegistryManager.sharedDir).apply { checkForUpdate() } }
    // Drives both the banner content and the branch taken by the banner's first callback.
    val updateState by updateViewModel.state.collectAsState()

    // Clean up when the composition leaves, including on window close.
    DisposableEffect(Unit) { AppContentDisposable(updateViewModel) }

    // The title bar, the update banner and the main area are laid out top to bottom.
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        titleBar()

        // The first callback acts on the current state: ReadyToInstall applies the update,
        // Available starts downloading its info, and any other state does nothing. The second
        // callback always tries to apply, and the third dismisses the banner.
        UpdateBanner(
            updateState,
            {
                if (updateState is UpdateState.ReadyToInstall) {
                    // Apply and close
                    if (updateViewModel.apply()) {
                        // The process only ends when apply() returns true. On false the launcher
                        // keeps running with the banner still shown.
                        Runtime.getRuntime().exit(0)
                    }
                } else {
                    (updateState as? UpdateState.Available)?.let { updateViewModel.download(it.info) }
                }
            },
            {
                // Apply and close
                if (updateViewModel.apply()) {
                    // Same rule as above: exit happens only after a successful apply.
                    Runtime.getRuntime().exit(0)
                }
            },
            { updateViewModel.dismiss() }
        )

        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // While auth is Loading, MainContent is not composed at all, so its view models are
            // not yet created. A later switch back to Loading removes MainContent, which disposes
            // its view models through MainContentDisposable and resets its remembered navigation.
            when (authState) {
                is AuthState.Loading -> {}
                else -> MainContent(
                    session,
                    nickname,
                    { nickname = it; if (AlteraApi.isValidNickname(it)) persistNickname(it) },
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
                // Closing tells the view model the login was dismissed and hides the overlay
                // locally. A successful login instead hides it through the LaunchedEffect above.
                LoginScreen(authViewModel, onClose = { authViewModel.dismissLogin(); showLogin = false })
            }
        }
    }
}

/**
 * Оверлей входа на весь экран. Появляется и скрывается плавным fade; при выключенной
 * анимации или качестве ECONOMY переключается мгновенно.
 */
@Composable
private fun LoginOverlay(
    visible: Boolean,
    content: @Composable () -> Unit,
) {
    // Both conditions must hold. When motion is off, or quality is ECONOMY, the durations below
    // become zero.
    val motionOn = LocalMotionEnabled.current && LocalUiQuality.current != UiQuality.ECONOMY
    // A zero tween duration makes the fade complete on its first frame, which gives the instant
    // switch.
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier.fillMaxSize(),
        enter = fadeIn(animationSpec = tween(if (motionOn) 180 else 0, easing = AlteraMotion.easing)),
        exit = fadeOut(animationSpec = tween(if (motionOn) 100 else 0)),
    ) {
        // The content is composed only while visible or while fading out, so LoginScreen leaves
        // composition once the exit finishes.
        content()
    }
}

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
    // Kept as a holder, not just a delegate, so the same state object can be shared with
    // LaunchStateCollector and MainContentPage, which both write navigation.
    val navStateHolder = remember { mutableStateOf<NavState>(NavState.SidebarScreen(previewStartScreen() ?: Screen.HOME)) }
    var navState by navStateHolder
    
    // Shared ViewModels
    val homeViewModel = remember { HomeViewModel().also { it.loadData() } }
    // The registry and its active instance live here and are shared by the launch bar, the
    // instance screens and auto-launch.
    val instancesViewModel = remember { InstancesViewModel() }
    // Напоминания о KoTH.
    ru.torrazo.launcher.ui.component.KothReminderEffect(homeViewModel)
    // Lazy-loaded content ViewModels (loaded on first visit to each screen)
    val modsViewModel = remember { mutableStateOf<ru.torrazo.launcher.ui.viewmodel.ModsViewModel?>(null) }
    // Both content view models start as null and are filled on the first visit to their browsing
    // page by getOrCreateModsVm and getOrCreateShadersVm.
    val shadersViewModel = remember { mutableStateOf<ru.torrazo.launcher.ui.viewmodel.ModsViewModel?>(null) }
    
    // Instances registry
    val registryState = instancesViewModel.registry.collectAsState()
    // Reading through the delegate recomposes MainContent on every registry change, which also
    // refreshes activeInstance.
    val registry by registryState
    // Gives the pages a State holding just the instance list. The list is read only where a page
    // dereferences it, such as the name lookups on HOME.
    val instancesList = remember { derivedStateOf { registryState.value.instances } }
    // Fallback chain: the instance whose id matches activeId, else the first instance, else a
    // built-in default. For example, an empty registry yields the "altera-rp-s3" instance sized to
    // the recommended RAM. Keyed on registry, so the choice is recomputed on every change.
    val activeInstance = remember(registry) {
        registry.instances.firstOrNull { it.id == registry.activeId }
            ?: registry.instances.firstOrNull()
            ?: Instance(
                id = "altera-rp-s3",
                name = "Altera RP",
                mcVersion = "1.21.11",
                ramMb = ru.torrazo.launcher.system.SystemInfo.recommendedRamMb,
                serverManaged = true,
            )
    }
    
    // Left as a State and passed down, so only the page that reads it (the console) depends on
    // each new output list.
    val consoleOutput = homeViewModel.consoleOutput.collectAsState()
    val downloadMetrics by homeViewModel.downloadMetrics.collectAsState()
    // The holder is passed to pages, while the delegate below is read here for hotkeys,
    // auto-launch and the launch bar.
    val launchStateHolder = homeViewModel.launchState.collectAsState()
    val launchState by launchStateHolder
    // Both loading flags feed the effect below, which reports them to App for splash progress.
    val newsLoading by homeViewModel.isLoadingNews.collectAsState()
    val statusLoading by homeViewModel.isLoadingStatus.collectAsState()

    // Report Home's news/status loading state to the host.
    LaunchedEffect(newsLoading, statusLoading) {
        // Runs on every change of either flag. For example, news finishing first reports (false,
        // true), and startupProgress becomes 0.67.
        onHomeLoading(newsLoading, statusLoading)
    }

    // Report to the host whether the game is running.
    LaunchedEffect(launchState) {
        val gameRunning = launchState is LaunchState.Running
        // Every launch-state change re-sends the flag. In App, true switches motion off, and any
        // non-Running state switches it back on.
        onGameRunning(gameRunning)
    }

    // Ready logic
    val isReady = AlteraApi.isValidNickname(nickname)
    // Captures activeInstance, nickname and session from the current composition. A new lambda is
    // built each recomposition, so it always launches the latest active instance.
    val onPlay: () -> Unit = { homeViewModel.launchGame(activeInstance, nickname, session) }

    // Авто-запуск: применяем запрос ровно один раз. Выбираем нужный инстанс и стартуем
    // игру тем же путём, что и кнопка «Играть», если ник валиден и игра простаивает (Idle/Error).
    LaunchedEffect(autoLaunch) {
        // Each AutoLaunch value re-keys this effect, and a null request does nothing.
        val request = autoLaunch ?: return@LaunchedEffect
        // The request is marked consumed before the instance lookup. A request whose instance is
        // not found is therefore spent and will not be tried again, even by a later effect run
        // with the same object.
        if (!request.consumed.compareAndSet(false, true)) return@LaunchedEffect
        // Looks the id up in the view model's current instances. If no id matches, the request
        // ends without changing the active instance.
        val target = instancesViewModel.instances.firstOrNull { it.id == request.instanceId } ?: return@LaunchedEffect
        // This selects the target in the registry, so the launch bar and Home show it even when no
        // launch happens.
        instancesViewModel.setActive(target.id)
        // isReady and launchState are the values from the composition that started this effect.
        val idle = launchState is LaunchState.Idle ||
            launchState is LaunchState.Error
        if (isReady && idle) {
            // Launches the target itself rather than activeInstance, because the remembered
            // activeInstance still reflects the registry as it was before setActive.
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
    
    // Whether the console has already been auto-opened for the current launch cycle. Owned here
    // and changed only by LaunchStateCollector.
    val hasAutoSwitched = remember { mutableStateOf(false) }
    // Whether the current cycle reached Running. LaunchStateCollector reads it to decide whether
    // to restore the window once the game ends.
    val hasMinimized = remember { mutableStateOf(false) }

    // Сворачиваем окно при запуске игры и восстанавливаем после её завершения (по настройкам).
    LaunchedEffect(Unit) {
        // One collector lives for the whole composition, so a multi-step launch minimizes at most
        // once.
        snapshotFlow { launchState }.collect(LaunchStateCollector(onMinimizeWindow, onRestoreWindow, hasAutoSwitched, navStateHolder, hasMinimized))
    }
    
    // Cleanup
    DisposableEffect(Unit) { MainContentDisposable(homeViewModel, instancesViewModel, modsViewModel, shadersViewModel) }

    // The server status is shown in the launch bar.
    val serverStatus by homeViewModel.serverStatus.collectAsState()
    // The KoTH snapshot is read only by the WORLD page.
    val kothSnapshot = homeViewModel.koth.collectAsState()
    // The site feed supplies the map URL, news and guide.
    val siteFeed = homeViewModel.feed.collectAsState()
    // Announcements are passed to the NEWS page alongside the feed.
    val announcements = homeViewModel.news.collectAsState()

    // Корневой узел держит фокус, чтобы хоткеи перехватывались здесь раньше детей:
    // Enter = «Играть», Esc = назад из детали инстанса.
    val rootFocus = remember { FocusRequester() }
    // requestFocus throws if the requester is not yet attached to a node. A failure here only
    // leaves hotkeys inactive until something else gives focus to the root. Asked again on each
    // page change: the clicked control that held focus leaves with the old page.
    LaunchedEffect(navState) { runCatching { rootFocus.requestFocus() } }

    // The Row is both the focus target and the preview key handler, so Enter and Escape are seen
    // here before any focused child handles them.
    Row(
        Modifier
            .fillMaxSize()
            .focusRequester(rootFocus)
            .focusable()
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Returning true consumes the key. Returning false lets it reach children, for
                // example Enter pressed on another screen or while the game is launching.
                when {
                    // Enter / Numpad-Enter запускают игру только на главном экране и когда она
                    // простаивает (Idle/Error) — иначе клавиша не перехватывается.
                    (e.key == Key.Enter || e.key == Key.NumPadEnter) &&
                        (navState as? NavState.SidebarScreen)?.screen == Screen.HOME &&
                        isReady && (launchState is LaunchState.Idle || launchState is LaunchState.Error) -> { onPlay(); true }
                    // Escape only acts on an instance detail page, where it goes back to the
                    // instances list. On any other page it passes through.
                    e.key == Key.Escape && navState is NavState.InstanceDetail -> { navState = NavState.Instances; true }
                    else -> false
                }
            },
    ) {
        // Navigation rail
        NavRail(
            current = currentScreen,
            onSelect = { screen ->
                navState = NavState.SidebarScreen(screen)
            }
        )

        // Main content column: vertical tab content + unified LaunchBar at bottom
        Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
            // The weighted Box takes all the height left over by the launch bar, so the bar keeps
            // its natural size at the bottom.
            androidx.compose.foundation.layout.Box(
                modifier = Modifier.weight(1f).fillMaxWidth()
            ) {
                // Read outside the transition lambda, so the transitionSpec below uses this
                // composition's values.
                val motionEnabled = LocalMotionEnabled.current
                val animateNavigation = motionEnabled && LocalUiQuality.current != UiQuality.ECONOMY
                // Pages are swapped whenever the contentKey changes. Each page is rendered from
                // its own target state, so the outgoing page keeps showing its old state while it
                // fades out.
                AnimatedContent(
                    targetState = navState,
                    modifier = Modifier.fillMaxSize(),
                    transitionSpec = {
                        if (!animateNavigation) {
                            // A 1 ms fade keeps the same transition structure but switches pages
                            // effectively instantly.
                            fadeIn(animationSpec = tween(1)) togetherWith
                                fadeOut(animationSpec = tween(1))
                        } else {
                            // The incoming page fades in over 120 ms while the outgoing one fades
                            // out over 70 ms.
                            fadeIn(animationSpec = tween(120)) togetherWith
                                fadeOut(animationSpec = tween(70))
                        }
                    },
                    contentKey = { state ->
                        when (state) {
                            is NavState.SidebarScreen -> "sidebar-${state.screen.name}"
                            is NavState.Instances -> "instances"
                            is NavState.InstanceDetail -> "instance-${state.instance.id}"
                            is NavState.BrowsingContent -> "browsing-${state.instance.id}:${state.contentType}"
                        }
                    },
                ) { state ->
                    MainContentPage(state, this, navStateHolder, instancesViewModel, homeViewModel, launchStateHolder, consoleOutput,
                        kothSnapshot, siteFeed, announcements, shadersViewModel, modsViewModel, instancesList, session, nickname,
                        activeInstance, isReady, onPlay, onLoginClick)
                }
            }

            // The launch bar sits outside the animated area, so it stays in place while pages
            // change. Choosing an instance here only changes the active id, which flows back
            // through registry.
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

// One page of the main content: picks the screen to show from the current navigation state.
@Composable
private fun MainContentPage(
    state: NavState,
    scope: AnimatedContentScope,
    navState: MutableState<NavState>,
    instancesViewModel: InstancesViewModel,
    homeViewModel: HomeViewModel,
    launchState: State<LaunchState>,
    consoleOutput: State<List<String>>,
    kothSnapshot: State<KothSnapshot?>,
    siteFeed: State<LauncherFeed?>,
    announcements: State<List<NewsItem>>,
    shadersViewModel: MutableState<ModsViewModel?>,
    modsViewModel: MutableState<ModsViewModel?>,
    instancesRegistry: State<List<Instance>>,
    session: AuthSession?,
    nickname: String,
    activeInstance: Instance?,
    canPlay: Boolean,
    onPlay: () -> Unit,
    onLoginClick: () -> Unit,
) {
            // Branches on the state passed in by AnimatedContent, not on navState.value, which
            // keeps outgoing pages stable during a transition.
            when (state) {
                is NavState.Instances -> {
                            // Remembered with no keys, because it only writes to the navigation
                            // holder, which never changes.
                            val onOpen = remember { { instance: Instance -> navState.value = NavState.InstanceDetail(instance) } }
                            // Keyed on everything the lambda reads, so a changed nickname, session
                            // or canPlay gives a fresh callback instead of one holding old values.
                            val onLaunch = remember(canPlay, homeViewModel, nickname, session) {
                                { instance: Instance ->
                                    if (canPlay) {
                                        // The instance is made active first, so the rest of the UI
                                        // reflects the instance being launched.
                                        setActiveInstance(instancesViewModel, instance)
                                        // When canPlay is false, the click does nothing rather
                                        // than showing an error.
                                        homeViewModel.launchGame(instance, nickname, session)
                                    }
                                }
                            }
                            InstancesScreen(
                                viewModel = instancesViewModel,
                                onOpenInstance = onOpen,
                                onLaunchInstance = onLaunch
                            )
                        }

                is NavState.InstanceDetail -> {
                            // The instance object is the one captured when this page was opened,
                            // not a fresh lookup in the registry.
                            val instance = state.instance
                            // Back always returns to the instances list, like the Escape hotkey.
                            val onBack = remember { { navState.value = NavState.Instances } }
                            // Keyed on state, so the lambda carries the instance of this page. The
                            // "mods" string selects the mods view model on the browsing page.
                            val onModsClick = remember(state) { { navState.value = NavState.BrowsingContent(state.instance, contentType = "mods") } }
                            val onShadersClick = remember(state) { { navState.value = NavState.BrowsingContent(state.instance, contentType = "shaders") } }
                            // Unlike the other launch paths, this callback takes a nullable
                            // instance and world (a null world starts the game without one). It
                            // does nothing without an instance or when canPlay is false.
                            val onLaunch: (Instance?, String?) -> Unit = remember(canPlay, homeViewModel, nickname, session) {
                                { inst, world ->
                                    if (canPlay && inst != null) {
                                        // Same order as the other launch paths: the instance is
                                        // made active first, then launched.
                                        setActiveInstance(instancesViewModel, inst)
                                        // The world is passed through as given, whether null or a
                                        // name.
                                        homeViewModel.launchGame(inst, nickname, session, world)
                                    }
                                }
                            }
                            InstanceDetailScreen(
                                instance = instance,
                                viewModel = instancesViewModel,
                                onBack = onBack,
                                onModsClick = onModsClick,
                                onShadersClick = onShadersClick,
                                onLaunch = onLaunch,
                            )
                        }

                is NavState.BrowsingContent -> {
                            // Any content type other than "shaders" is treated as mods.
                            val isShaders = state.contentType == "shaders"
                            // The first visit creates the view model and later visits reuse it, so
                            // the browsing state survives going back and forth.
                            val vm = if (isShaders) getOrCreateShadersVm(shadersViewModel) else getOrCreateModsVm(modsViewModel)
                            val title = if (isShaders) "Шейдеры" else "Моды"
                            // This names the subdirectory inside the instance that the chosen
                            // content is written to.
                            val targetDir = if (isShaders) "shaderpacks" else "mods"
                            // The game version and loader slug come from the instance of this
                            // page. Back returns to that instance's detail page.
                            ModsScreen(vm, title, state.instance.mcVersion, state.instance.loaderType.modrinthSlug, state.instance, onBack = remember(state) { { navState.value = NavState.InstanceDetail(state.instance) } }, targetSubDir = targetDir)
                        }

                is NavState.SidebarScreen -> when (state.screen) {
                    Screen.HOME -> {
                        // onPlayNamed is null while canPlay is false, which lets HomeScreen tell
                        // that named launching is unavailable.
                        val onPlayNamed = if (canPlay) {
                            remember(instancesRegistry, homeViewModel, nickname, session) {
                                { name: String ->
                                    val inst = instancesRegistry.value.firstOrNull { it.name.equals(name, ignoreCase = true) }
                                    // The name is matched ignoring case against the current list,
                                    // and the first match wins. For example, "altera rp" finds
                                    // "Altera RP". With no match, nothing happens.
                                    if (inst != null) {
                                        setActiveInstance(instancesViewModel, inst)
                                        homeViewModel.launchGame(inst, nickname, session)
                                    }
                                }
                            }
                        } else null
                        // onPlay is handed over only when canPlay is true, mirroring onPlayNamed.
                        HomeScreen(
                            session = session, nickname = nickname, activeInstance = activeInstance,
                            homeViewModel = homeViewModel, onPlay = if (canPlay) onPlay else null,
                            onNews = remember { { navigate(navState, Screen.NEWS) } },
                            onInstances = remember(instancesRegistry) { { name: String ->
                                val inst = instancesRegistry.value.firstOrNull { it.name.equals(name, ignoreCase = true) }
                                // A name that matches opens that instance's detail page, and
                                // anything else opens the list.
                                if (inst != null) navState.value = NavState.InstanceDetail(inst) else navState.value = NavState.Instances
                            } },
                            onPlayNamed = onPlayNamed,
                        )
                    }
                    // The map URL is null until the feed has loaded.
                    Screen.WORLD -> WorldScreen(koth = kothSnapshot.value, mapUrl = siteFeed.value?.mapUrl)
                    // isRunning is true only in the Running state, not while Launching.
                    Screen.PROFILE -> ProfileScreen(session = session, nickname = nickname, activeInstance = activeInstance, onLoginClick = onLoginClick, isRunning = launchState.value is LaunchState.Running)
                    // The feed may still be null here, while announcements come from the separate
                    // news flow.
                    Screen.NEWS -> NewsScreen(feed = siteFeed.value, announcements = announcements.value)
                    Screen.GUIDE -> GuideScreen(feed = siteFeed.value)
                    // Settings, like screenshots below, takes no state from here.
                    Screen.SETTINGS -> SettingsScreen()
                    Screen.SCREENSHOTS -> ScreenshotsScreen()
                    // The INSTANCES sidebar entry shows the same screen with the same callbacks as
                    // NavState.Instances.
                    Screen.INSTANCES -> {
                        // Opening an instance replaces the page with its detail view.
                        val onOpen = remember { { instance: Instance -> navState.value = NavState.InstanceDetail(instance) } }
                        // Keyed the same way as in the Instances branch, so the callback is
                        // rebuilt when canPlay, the nickname or the session changes.
                        val onLaunch = remember(canPlay, homeViewModel, nickname, session) {
                            { instance: Instance ->
                                if (canPlay) {
                                    // The launched instance becomes the active one first.
                                    setActiveInstance(instancesViewModel, instance)
                                    // Launches with the nickname and session current when the
                                    // callback was built.
                                    homeViewModel.launchGame(instance, nickname, session)
                                }
                            }
                        }
                        // This is the same screen that the InstanceDetail back navigation returns
                        // to.
                        InstancesScreen(
                            viewModel = instancesViewModel,
                            onOpenInstance = onOpen,
                            onLaunchInstance = onLaunch,
                        )
                    }
                    // The console page combines the live output with a diagnostic report built on
                    // each recomposition.
                    Screen.CONSOLE -> {
                        // Non-null only in the Error state, and it supplies the report's error
                        // code.
                        val error = (launchState.value as? LaunchState.Error)
                        // accountKey is the session username, or null when logged out.
                        ConsoleScreen(
                            output = consoleOutput.value,
                            report = DiagnosticReport.create(
                                instance = activeInstance,
                                phase = when (launchState.value) {
                                    is LaunchState.Running -> "running"
                                    is LaunchState.Launching -> "preparing"
                                    is LaunchState.Error -> "failed"
                                    else -> "idle"
                                },
                                errorCode = error?.code
                            ),
                            accountKey = session?.username
                        )
                    }
                }
            }
        }

/**
 * Every launch path in this file goes through this helper, which changes only the registry's
 * active id.
 */
private fun setActiveInstance(instancesViewModel: InstancesViewModel, instance: Instance) {
    instancesViewModel.setActive(instance.id)
}

/**
 * Thin accessors over the state holders. Reading or writing .value through them has the same
 * snapshot effects as direct access.
 */
private fun getNavState(navState: MutableState<NavState>) = navState.value
/**
 * Writing a new value here changes the page shown by AnimatedContent.
 */
fun setNavState(navState: MutableState<NavState>, value: NavState) { navState.value = value }
fun getModsViewModel(modsViewModel: MutableState<ModsViewModel?>) = modsViewModel.value
/**
 * Stores the mods view model so later visits can reuse it.
 */
private fun setModsViewModel(modsViewModel: MutableState<ModsViewModel?>, value: ModsViewModel?) { modsViewModel.value = value }
fun getShadersViewModel(shadersViewModel: MutableState<ModsViewModel?>) = shadersViewModel.value
/**
 * Stores the shaders view model so later visits can reuse it.
 */
private fun setShadersViewModel(shadersViewModel: MutableState<ModsViewModel?>, value: ModsViewModel?) { shadersViewModel.value = value }

// View models are created lazily on first use and kept in the state afterwards.
private fun getOrCreateModsVm(modsViewModel: MutableState<ModsViewModel?>): ModsViewModel {
    // The first call creates a view model for project type "mod" and stores it, and every later
    // call returns the stored one. The stored instance is the one MainContentDisposable disposes.
    return getModsViewModel(modsViewModel) ?: ModsViewModel(projectType = "mod").also { setModsViewModel(modsViewModel, it) }
}

/**
 * Same pattern as above, with project type "shader" and its own holder, so mods and shaders keep
 * separate state.
 */
private fun getOrCreateShadersVm(shadersViewModel: MutableState<ModsViewModel?>): ModsViewModel {
    return getShadersViewModel(shadersViewModel) ?: ModsViewModel(projectType = "shader").also { setShadersViewModel(shadersViewModel, it) }
}

/**
 * Plain reads of .value from the given State objects.
 */
private fun getInstanceRegistry(instancesRegistry: androidx.compose.runtime.State<InstanceRegistry>) = instancesRegistry.value
private fun getConsoleOutput(consoleOutput: androidx.compose.runtime.State<List<String>>) = consoleOutput.value
private fun getDownloadMetrics(downloadMetrics: androidx.compose.runtime.State<ru.torrazo.launcher.api.DownloadMonitor.Snapshot>) = downloadMetrics.value
private fun getLaunchState(launchState: androidx.compose.runtime.State<LaunchState>) = launchState.value
private fun getNewsLoading(newsLoading: androidx.compose.runtime.State<Boolean>) = newsLoading.value
private fun getStatusLoading(statusLoading: androidx.compose.runtime.State<Boolean>) = statusLoading.value
fun getHasAutoSwitched(hasAutoSwitched: MutableState<Boolean>) = hasAutoSwitched.value
fun setHasAutoSwitched(hasAutoSwitched: MutableState<Boolean>, value: Boolean) { hasAutoSwitched.value = value }
fun getHasMinimized(hasMinimized: MutableState<Boolean>) = hasMinimized.value
fun setHasMinimized(hasMinimized: MutableState<Boolean>, value: Boolean) { hasMinimized.value = value }
private fun getServerStatus(serverStatus: androidx.compose.runtime.State<ServerStatus?>) = serverStatus.value
private fun getKothSnapshot(kothSnapshot: androidx.compose.runtime.State<KothSnapshot>) = kothSnapshot.value
private fun getSiteFeed(siteFeed: androidx.compose.runtime.State<LauncherFeed?>) = siteFeed.value
private fun getAnnouncements(announcements: androidx.compose.runtime.State<List<NewsItem>>) = announcements.value

// The instances screen has its own navigation state; every other screen opens as a sidebar screen.
private fun navigate(
    navState: MutableState<NavState>,
    screen: Screen,
) {
    // INSTANCES maps to the dedicated list state instead of a sidebar screen. For example, NEWS
    // becomes SidebarScreen(NEWS).
    val value = when (screen) {
        Screen.INSTANCES -> NavState.Instances
        else -> NavState.SidebarScreen(screen)
    }
    // The write goes through the shared holder, which MainContent's AnimatedContent observes.
    setNavState(navState, value)
}

// ==================== DISPOSABLE KLASY ====================

private class AppContentDisposable(
    private val updateViewModel: UpdateViewModel
) : DisposableEffectResult {
    /**
     * Runs when the second AppContent leaves composition, for example when the window closes. It
     * is not reached when the update path ends the process with exit(0).
     */
    override fun dispose() {
        updateViewModel.dispose()
    }
}

/**
 * Dispose effect result for MainContent
 */
private class MainContentDisposable(
    private val homeViewModel: HomeViewModel,
    private val instancesViewModel: InstancesViewModel,
    private val modsViewModel: MutableState<ModsViewModel?>,
    private val shadersViewModel: MutableState<ModsViewModel?>
) : DisposableEffectResult {
    /**
     * Runs when MainContent leaves composition, including when auth state switches back to
     * Loading.
     */
    override fun dispose() {
        homeViewModel.dispose()
        instancesViewModel.dispose()
        // The mods and shaders view models are disposed only if they were created; a page that was
        // never visited leaves its holder null.
        modsViewModel.value?.dispose()
        shadersViewModel.value?.dispose()
    }
}

// ==================== COLLECTOR KLASY ====================

/**
 * Collector do obsługi zmian stanu uruchamiania gry.
 * Zależnie od konfiguracji przełącza widok na konsolę i minimalizuje launcher,
 * a po zakończeniu lub błędzie przywraca okno.
 */
private class LaunchStateCollector(
    private val onMinimizeWindow: () -> Unit,
    private val onRestoreWindow: () -> Unit,
    private val hasAutoSwitchedDelegate: MutableState<Boolean>,
    private val navStateDelegate: MutableState<NavState>,
    private val hasMinimizedDelegate: MutableState<Boolean>
) : FlowCollector<LaunchState> {
    /**
     * Delegates to the MutableStates owned by MainContent, so the flags and navigation written
     * here are the ones the UI reads.
     */
    private var hasAutoSwitched by hasAutoSwitchedDelegate
    private var navState by navStateDelegate
    private var hasMinimized by hasMinimizedDelegate

    /**
     * snapshotFlow emits only when the launch state changes, so each value below arrives once per
     * transition.
     */
    override suspend fun emit(value: LaunchState) {
        // Worked cycle: Launching opens the console, if showConsole is set and it has not been
        // opened yet. Running minimizes, if closeOnLaunch is set. Idle or Error then resets both
        // flags and restores the window.
        when (value) {
            is LaunchState.Launching -> {
                if (!hasAutoSwitched) {
                    // The config is reloaded on each launch, so a changed setting takes effect on
                    // the next launch without a restart.
                    val config = ConfigStore.load()
                    if (config.showConsole) {
                        hasAutoSwitched = true
                        // Switching to the console replaces whatever page was open.
                        navState = NavState.SidebarScreen(Screen.CONSOLE)
                    }
                }
            }
            is LaunchState.Running -> {
                // Checked before the config, so a repeat Running state in the same cycle does
                // nothing.
                if (!hasMinimized) {
                    // This is set even when closeOnLaunch is off, so the end of the cycle calls
                    // onRestoreWindow whenever Running was seen.
                    hasMinimized = true
                    val config = ConfigStore.load()
                    if (config.closeOnLaunch) {
                        // Minimizing only happens when closeOnLaunch is set in the config.
                        onMinimizeWindow()
                    }
                }
            }
            is LaunchState.Idle,
            is LaunchState.Error -> {
                // Clearing this lets the next launch open the console again.
                hasAutoSwitched = false
                if (hasMinimized) {
                    // Restore is called only after a Running state in this cycle. A launch that
                    // fails before Running leaves the window alone.
                    onRestoreWindow()
                }
                // Cleared after the restore check, so a second Idle in a row does not restore
                // again.
                hasMinimized = false
            }
            else -> { }
        }
    }
}

// Writes the nickname to the launcher config; any failure is ignored.
private fun persistNickname(nick: String) {
    // Any exception from loading or saving the config is caught and dropped, so the nickname in
    // the UI can differ from the stored one.
    runCatching {
        val config = ConfigStore.load()
        // The config is only written when the nickname actually differs, which avoids a save when
        // nothing changed.
        if (config.nickname != nick) {
            ConfigStore.save(config.copy(nickname = nick))
        }
    }
}
