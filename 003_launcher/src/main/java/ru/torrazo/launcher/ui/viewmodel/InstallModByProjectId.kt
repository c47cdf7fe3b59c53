/*
 * Installs a Modrinth project by id into a directory: it picks a version, downloads it inside that
 * directory, checks its SHA-512 when one is given, then installs the required dependencies. Three
 * view-model flows hold the shared state: _installProgress maps project ids to a 0..1 fraction
 * while work runs, _installErrors maps ids to a failure message, and _installedProjectIds collects
 * finished ids. Every exit clears the progress entry, and failures are recorded in _installErrors
 * rather than thrown to the caller.
 */
package ru.torrazo.launcher.ui.viewmodel

import java.nio.file.Files
import java.nio.file.Path

import ru.torrazo.launcher.api.HttpEngine
import ru.torrazo.launcher.api.ModrinthApi
import ru.torrazo.launcher.util.IntegrityVerifier

/**
 * Resolves the appropriate version for [projectId] on [mcVersion]/[loader] and
 * downloads it to [modsDir], then automatically installs any *required*
 * dependencies listed by Modrinth.
 */
internal suspend fun ModsViewModel.installModByProjectIdCoroutine(
    projectId: String,
    mcVersion: String,
    loader: String?,
    modsDir: Path,
) {
    run {
        try {
            // Ensure the target directory exists
            Files.createDirectories(modsDir)

            _installProgress.value = _installProgress.value + (projectId to 0f)
            // Drops any error from an earlier attempt, so a retry starts with no stale message.
            _installErrors.value = _installErrors.value - projectId

            val isShader = projectType == "shader"

            val version = if (isShader) {
                // Shaders don't use mod loaders — resolve by MC version first,
                // then fall back to the latest available file.
                ModrinthApi.getLatestVersion(projectId, mcVersion, null)
                    ?: ModrinthApi.getLatestVersion(projectId, null, null)
            } else if (loader != null) {
                ModrinthApi.getLatestVersion(projectId, mcVersion, loader)
            } else {
                // With no loader given, Fabric is tried first and Forge only when Fabric has no
                // match.
                ModrinthApi.getLatestVersion(projectId, mcVersion, "fabric")
                    ?: ModrinthApi.getLatestVersion(projectId, mcVersion, "forge")
            }

            if (version == null) {
                _installProgress.value = _installProgress.value - projectId
                val reason = if (isShader) {
                    "Не удалось найти файл шейдера для загрузки"
                } else if (loader != null) {
                    "Нет совместимой версии для MC $mcVersion + $loader"
                } else {
                    "Нет совместимой версии для MC $mcVersion"
                }
                _installErrors.value = _installErrors.value + (projectId to reason)
                System.err.println("[INSTALL] No version resolved for $projectId @ $mcVersion/$loader (shader=$isShader)")
                // Inside the inline run block, this return leaves the whole function.
                return
            }

            // Download mod JAR to the target directory
            val baseDir = modsDir.toAbsolutePath().normalize()
            val target = baseDir.resolve(version.fileName).normalize()
            // Keeps the download inside modsDir; for example a fileName of "../x.jar" normalizes
            // outside baseDir, so require throws and the catch block records the error.
            require(target.startsWith(baseDir) && target != baseDir) {
                "Invalid file name: ${version.fileName}"
            }
            // Progress is current/total, so 512 of 2048 bytes stores 0.25; an unknown total (0 or
            // less) leaves the last value in place.
            HttpEngine.downloadFile(
                version.url, target,
                onProgress = { current, total ->
                    if (total > 0) _installProgress.value = _installProgress.value + (projectId to (current / total.toFloat()))
                },
            )
            // SHA-512 verification
            if (version.sha512.isNotBlank()) {
                IntegrityVerifier.verifySha512(target, version.sha512)
            }

            _installProgress.value = _installProgress.value - projectId
            // The id is added before dependency resolution, so the set passed below already
            // contains this project.
            _installedProjectIds.value = _installedProjectIds.value + projectId
            System.out.println("[INSTALL] OK: ${version.fileName} → $modsDir")

            if (isShader) return  // no dependency resolution for shaders

            // Auto-install required dependencies, passing the already-installed set
            val effectiveLoader = loader ?: "fabric"
            // Dependencies are looked up with "fabric" whenever loader was null, even if the Forge
            // fallback supplied the version.
            val deps = ModrinthApi.resolveDependencies(
                projectId,
                mcVersion,
                effectiveLoader,
                _installedProjectIds.value,
            )
            val requiredDeps = deps.filter { it.isRequired }
            if (requiredDeps.isNotEmpty()) {
                for (dep in requiredDeps) {
                    System.out.println("[DEPS] Auto-installing required: ${dep.title} (${dep.projectId})")
                    // Passes the caller's original loader, which may be null, not effectiveLoader.
                    installModByProjectId(dep.projectId, mcVersion, loader, modsDir)
                }
            }
        } catch (e: Exception) {
            // Also runs for a failed hash check or require, so the progress entry never stays
            // behind.
            _installProgress.value = _installProgress.value - projectId
            val message = e.message ?: "Ошибка установки"
            _installErrors.value = _installErrors.value + (projectId to message)
            System.err.println("[INSTALL] Error for $projectId: ${e.message}")
        }
    }
}
