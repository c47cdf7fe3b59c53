package ru.torrazo.launcher.ui

import androidx.compose.runtime.MutableState
import ru.torrazo.launcher.feed.LauncherFeed
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.model.InstanceRegistry
import ru.torrazo.launcher.model.NewsItem
import ru.torrazo.launcher.model.ServerStatus
import ru.torrazo.launcher.ui.viewmodel.InstancesViewModel
import ru.torrazo.launcher.ui.viewmodel.KothSnapshot
import ru.torrazo.launcher.ui.viewmodel.LaunchState
import ru.torrazo.launcher.ui.viewmodel.ModsViewModel

/**
 * Only the id is passed on, so the active instance is matched by id, not by object identity.
 */
private fun setActiveInstance(instancesViewModel: InstancesViewModel, instance: Instance) {
    instancesViewModel.setActive(instance.id)
}

private fun getNavState(navState: MutableState<NavState>) = navState.value
fun setNavState(navState: MutableState<NavState>, value: NavState) { navState.value = value }
fun getModsViewModel(modsViewModel: MutableState<ModsViewModel?>) = modsViewModel.value
private fun setModsViewModel(modsViewModel: MutableState<ModsViewModel?>, value: ModsViewModel?) { modsViewModel.value = value }
fun getShadersViewModel(shadersViewModel: MutableState<ModsViewModel?>) = shadersViewModel.value
private fun setShadersViewModel(shadersViewModel: MutableState<ModsViewModel?>, value: ModsViewModel?) { shadersViewModel.value = value }

// View models are created lazily on first use and kept in the state afterwards.
private fun getOrCreateModsVm(modsViewModel: MutableState<ModsViewModel?>): ModsViewModel {
    // A null value means the view model was never created; the new one is stored before it is
    // returned, so later calls get the same instance.
    return getModsViewModel(modsViewModel) ?: ModsViewModel(projectType = "mod").also { setModsViewModel(modsViewModel, it) }
}

private fun getOrCreateShadersVm(shadersViewModel: MutableState<ModsViewModel?>): ModsViewModel {
    // Shaders use the same view model type with a different project type and their own state slot,
    // so creating one never replaces or reuses the mods instance.
    return getShadersViewModel(shadersViewModel) ?: ModsViewModel(projectType = "shader").also { setShadersViewModel(shadersViewModel, it) }
}

/**
 * These read-only State getters take no setters; their values change only where that state is
 * owned.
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
    // Screen.INSTANCES is never wrapped in SidebarScreen, so passing it here always yields
    // NavState.Instances.
    val value = when (screen) {
        Screen.INSTANCES -> NavState.Instances
        else -> NavState.SidebarScreen(screen)
    }
    setNavState(navState, value)
}
