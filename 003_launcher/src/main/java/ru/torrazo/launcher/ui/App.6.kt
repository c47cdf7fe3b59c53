package ru.torrazo.launcher.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ru.torrazo.launcher.auth.AuthSession
import ru.torrazo.launcher.diagnostic.DiagnosticReport
import ru.torrazo.launcher.feed.LauncherFeed
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.ui.screen.ConsoleScreen
import ru.torrazo.launcher.ui.screen.GuideScreen
import ru.torrazo.launcher.ui.screen.HomeScreen
import ru.torrazo.launcher.ui.screen.InstanceDetailScreen
import ru.torrazo.launcher.ui.screen.InstancesScreen
import ru.torrazo.launcher.ui.screen.ModsScreen
import ru.torrazo.launcher.ui.screen.NewsScreen
import ru.torrazo.launcher.ui.screen.ProfileScreen
import ru.torrazo.launcher.ui.screen.ScreenshotsScreen
import ru.torrazo.launcher.ui.screen.SettingsScreen
import ru.torrazo.launcher.ui.screen.WorldScreen
import ru.torrazo.launcher.ui.viewmodel.HomeViewModel
import ru.torrazo.launcher.ui.viewmodel.InstancesViewModel
import ru.torrazo.launcher.ui.viewmodel.KothSnapshot
import ru.torrazo.launcher.ui.viewmodel.LaunchState
import ru.torrazo.launcher.ui.viewmodel.ModsViewModel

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
    announcements: State<List<String>>,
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
            // Each NavState variant maps to one screen; SidebarScreen dispatches a second time on
            // its Screen value.
            when (state) {
                is NavState.Instances -> {
                            // Remembered without keys, so the same lambda is reused across
                            // recompositions. It only writes to navState.
                            val onOpen = remember { { instance: Instance -> navState.value = NavState.InstanceDetail(instance) } }
                            // Keyed on everything the lambda reads, so a changed nickname, session
                            // or canPlay gives a fresh callback instead of one holding old values.
                            // The username is the nickname if not blank, then the session
                            // username, then "Player". Without a session, the token and uuid are
                            // empty strings.
                            val onLaunch = remember(canPlay, homeViewModel, nickname, session) {
                                { instance: Instance ->
                                    if (canPlay) {
                                        // The version passed to launchGame is the Minecraft
                                        // version plus the lowercased loader enum name. For
                                        // example, mcVersion "1.20.1" with a loader named FABRIC
                                        // gives "1.20.1-fabric".
                                        val instanceVersion = "${instance.mcVersion}-${instance.loaderType.name.lowercase()}"
                                        homeViewModel.setActiveInstance(instance)
                                        homeViewModel.launchGame(
                                            username = nickname.ifBlank { session?.username ?: "Player" },
                                            accessToken = session?.accessToken ?: "",
                                            uuid = session?.uuid ?: "",
                                            version = instanceVersion,
                                            instanceId = instance.id,
                                        )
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
                            val instance = state.instance
                            val onBack = remember { { navState.value = NavState.Instances } }
                            // Keyed on state, so the callback always targets the instance
                            // currently shown, not one from an earlier detail page.
                            val onModsClick = remember(state) { { navState.value = NavState.BrowsingContent(state.instance, contentType = "mods") } }
                            val onShadersClick = remember(state) { { navState.value = NavState.BrowsingContent(state.instance, contentType = "shaders") } }
                            // Unlike the other launch paths, this callback takes a nullable
                            // instance and version. It does nothing without an instance or when
                            // canPlay is false. A null version falls back to the fixed
                            // "1.7.10-Forge" rather than being derived from the instance.
                            val onLaunch: (Instance?, String?) -> Unit = remember(canPlay, homeViewModel, nickname, session) {
                                { inst, version ->
                                    if (canPlay && inst != null) {
                                        homeViewModel.setActiveInstance(inst)
                                        homeViewModel.launchGame(
                                            username = nickname.ifBlank { session?.username ?: "Player" },
                                            accessToken = session?.accessToken ?: "",
                                            uuid = session?.uuid ?: "",
                                            version = version ?: "1.7.10-Forge",
                                            instanceId = inst.id,
                                        )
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
                            // Only the exact string "shaders" selects the shader path; any other
                            // contentType, including "mods", browses mods.
                            val isShaders = state.contentType == "shaders"
                            // Mods and shaders keep separate view model slots in the caller's
                            // state, so the two browsers never share a view model.
                            val vm = if (isShaders) getOrCreateShadersVm(shadersViewModel) else getOrCreateModsVm(modsViewModel)
                            val title = if (isShaders) "Шейдеры" else "Моды"
                            val targetDir = if (isShaders) "shaderpacks" else "mods"
                            // Back returns to the detail page of the same instance this browser
                            // was opened for.
                            ModsScreen(vm, title, state.instance.mcVersion, state.instance.loaderType.modrinthSlug, state.instance, onBack = remember(state) { { navState.value = NavState.InstanceDetail(state.instance) } }, targetDir = targetDir)
                        }

                is NavState.SidebarScreen -> when (state.screen) {
                    Screen.HOME -> {
                        // With canPlay false, both onPlay and onPlayNamed reach HomeScreen as
                        // null.
                        val onPlayNamed = if (canPlay) {
                            // Keyed on the State holder, not its list, and reads .value only when
                            // called, so the lookup always sees the current registry. Names match
                            // ignoring case and the first match wins. An unknown name launches
                            // nothing.
                            remember(instancesRegistry, homeViewModel, nickname, session) {
                                { name: String ->
                                    val inst = instancesRegistry.value.firstOrNull { it.name.equals(name, ignoreCase = true) }
                                    if (inst != null) {
                                        val instanceVersion = "${inst.mcVersion}-${inst.loaderType.name.lowercase()}"
                                        homeViewModel.setActiveInstance(inst)
                                        homeViewModel.launchGame(
                                            username = nickname.ifBlank { session?.username ?: "Player" },
                                            accessToken = session?.accessToken ?: "",
                                            uuid = session?.uuid ?: "",
                                            version = instanceVersion,
                                            instanceId = inst.id,
                                        )
                                    }
                                }
                            }
                        } else null
                        HomeScreen(
                            session = session, nickname = nickname, activeInstance = activeInstance,
                            homeViewModel = homeViewModel, onPlay = if (canPlay) onPlay else null,
                            onNews = remember { { go(navState, Screen.NEWS) } },
                            onInstances = remember(instancesRegistry) { { name: String ->
                                val inst = instancesRegistry.value.firstOrNull { it.name.equals(name, ignoreCase = true) }
                                // An unknown name does not fail; it opens the full instance list
                                // instead.
                                if (inst != null) navState.value = NavState.InstanceDetail(inst) else navState.value = NavState.Instances
                            } },
                            onPlayNamed = onPlayNamed,
                        )
                    }
                    Screen.WORLD -> WorldScreen(kothState = kothSnapshot.value, mapUrl = siteFeed.value?.mapUrl)
                    // isRunning is true only in the Running state, not while Launching.
                    Screen.PROFILE -> ProfileScreen(session = session, nickname = nickname, activeInstance = activeInstance, onLoginClick = onLoginClick, isRunning = launchState.value is LaunchState.Running)
                    Screen.NEWS -> NewsScreen(feed = siteFeed.value, announcements = announcements.value)
                    Screen.GUIDE -> GuideScreen(feed = siteFeed.value)
                    Screen.SETTINGS -> SettingsScreen()
                    Screen.SCREENSHOTS -> ScreenshotsScreen()
                    // Same callbacks as the NavState.Instances branch, so the sidebar entry and
                    // direct navigation launch and open instances the same way.
                    Screen.INSTANCES -> {
                        val onOpen = remember { { instance: Instance -> navState.value = NavState.InstanceDetail(instance) } }
                        val onLaunch = remember(canPlay, homeViewModel, nickname, session) {
                            { instance: Instance ->
                                if (canPlay) {
                                    val instanceVersion = "${instance.mcVersion}-${instance.loaderType.name.lowercase()}"
                                    homeViewModel.setActiveInstance(instance)
                                    homeViewModel.launchGame(
                                        username = nickname.ifBlank { session?.username ?: "Player" },
                                        accessToken = session?.accessToken ?: "",
                                        uuid = session?.uuid ?: "",
                                        version = instanceVersion,
                                        instanceId = instance.id,
                                    )
                                }
                            }
                        }
                        InstancesScreen(
                            viewModel = instancesViewModel,
                            onOpenInstance = onOpen,
                            onLaunchInstance = onLaunch,
                        )
                    }
                    Screen.CONSOLE -> {
                        // Null unless the launch failed, so errorCode is only set for an Error
                        // state.
                        val error = (launchState.value as? LaunchState.Error)
                        // Launching is reported as "preparing". Any state other than Running,
                        // Launching or Error is reported as "idle".
                        ConsoleScreen(
                            lines = consoleOutput.value,
                            diagnostic = DiagnosticReport.create(
                                instance = activeInstance,
                                launchState = when (launchState.value) {
                                    is LaunchState.Running -> "running"
                                    is LaunchState.Launching -> "preparing"
                                    is LaunchState.Error -> "failed"
                                    else -> "idle"
                                },
                                errorCode = error?.code
                            ),
                            nickname = session?.username
                        )
                    }
                }
            }
        }
