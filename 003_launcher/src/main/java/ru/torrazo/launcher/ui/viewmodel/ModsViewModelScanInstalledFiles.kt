package ru.torrazo.launcher.ui.viewmodel

import java.nio.file.Files
import java.nio.file.Path
import ru.torrazo.launcher.api.ModrinthApi

/**
 * Scans the `.jar`/`.zip` files in [dir] and `[dir]/.server`, caches their
 * lower-cased file names, resolves their SHA-512 hashes against Modrinth and
 * adds the found project ids to the installed set. Errors are ignored.
 */
internal suspend fun ModsViewModel.scanInstalledFilesCoroutine(dir: Path) {
        try {
            val candidates = mutableListOf<Path>()
            // Both the mods folder itself and its `.server` subfolder are scanned; a missing
            // folder is skipped, so neither has to exist.
            for (modDir in listOf(dir, dir.resolve(".server"))) {
                if (!Files.isDirectory(modDir)) continue
                Files.list(modDir).use { stream ->
                    stream.filter {
                        val name = it.fileName.toString().lowercase()
                        (name.endsWith(".jar") || name.endsWith(".zip")) && Files.isRegularFile(it)
                    }.forEach { path -> candidates.add(path) }
                }
            }
            // With no candidate files the cached names and installed set keep their previous
            // values.
            if (candidates.isEmpty()) return
            _cachedFileNames =
                candidates.map { it.fileName.toString().lowercase() }
            // Files that cannot be hashed are skipped
            val hashes = candidates.mapNotNull { runCatching { sha512(it) }.getOrNull() }
            val found = ModrinthApi.projectIdsByHashes(hashes)
            // Found ids are merged into the existing set, never replacing it, so earlier entries
            // stay installed.
            if (found.isNotEmpty()) _installedProjectIds.value = _installedProjectIds.value + found
            matchInstalledAgainstResults()
        } catch (_: Exception) {
        }
    }
