/*
 * Renders one row of the mods list. For a list index it looks up that mod's install error,
 * installed flag and progress in shared Compose State maps keyed by projectId, then draws a
 * ModCard. It adds a DependencyBanner beneath the card when dependencies are pending. Install,
 * clear-error, accept and dismiss actions are routed back to ModsViewModel.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ru.torrazo.launcher.instance.InstanceRegistryManager
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.model.ModSearchResult
import ru.torrazo.launcher.ui.viewmodel.ModsViewModel

private class ModsItemContent(
    private val items: List<ModSearchResult>,
    private val activeInstance: Instance?,
    private val targetSubDir: String,
    private val viewModel: ModsViewModel,
    private val effectiveMcVersion: String?,
    private val mcVersion: String,
    private val effectiveLoader: String?,
    private val installErrors: State<Map<String, String>>,
    private val installedIds: State<Set<String>>,
    private val installProgress: State<Map<String, Float>>,
    private val pendingDeps: State<Map<String, ModsViewModel.PendingDepsInfo>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Reading each State's value inside invoke subscribes the row to it, so any change to
        // these maps recomposes the row.
        val mod = items[index]
        val error = installErrors.value[mod.projectId]
        val isInstalled = mod.projectId in installedIds.value
        val progress = installProgress.value[mod.projectId]

        ModCard(
            mod = mod,
            progress = progress,
            error = error,
            isInstalled = isInstalled,
            onInstall = {
                if (activeInstance != null && !isInstalled) {
                    // The click does nothing unless there is an active instance and the mod is not
                    // yet installed. Files are installed into targetSubDir under that instance's
                    // game directory.
                    val gameDir = InstanceRegistryManager.getGameDir(activeInstance)
                    val targetDir = gameDir.resolve(targetSubDir)
                    // Effective filters win when set. For example, a null effectiveMcVersion falls
                    // back to mcVersion, and a null effectiveLoader falls back to "fabric".
                    viewModel.installModByProjectId(
                        projectId = mod.projectId,
                        mcVersion = effectiveMcVersion ?: mcVersion,
                        loader = effectiveLoader ?: "fabric",
                        targetDir = targetDir
                    )
                }
            },
            onClearError = { viewModel.clearError(mod.projectId) }
        )

        // The banner is shown only while pendingDeps holds an entry for this projectId.
        pendingDeps.value[mod.projectId]?.let { deps ->
            DependencyBanner(
                missingDeps = deps.deps,
                onAccept = { viewModel.acceptDeps(mod.projectId) },
                onDismiss = { viewModel.dismissDeps(mod.projectId) }
            )
        }
    }
}
