package ru.torrazo.launcher.mod

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException
import kotlin.io.path.exists
import ru.torrazo.launcher.api.AlteraApi
import ru.torrazo.launcher.api.ModrinthApi
import ru.torrazo.launcher.error.AlteraException
import ru.torrazo.launcher.error.LauncherError

/**
 * Syncs the server's managed modpack into [modsDir], using [cacheDir] as a
 * cache of verified jars.
 *
 *  - A jar already in mods/ whose SHA512 matches the expected hash is left alone.
 *  - Otherwise the cached copy is reused if its SHA512 matches, or the jar is
 *    downloaded again into the cache and then copied into mods/.
 *  - Shaderpacks listed in the modpack are synced next to mods/.
 */
internal suspend fun syncManaged(
    modsDir: Path,
    cacheDir: Path,
    log: (String) -> Unit,
    forceVerify: Boolean,
    loader: String,
    mcVersion: String,
): ModManager.SyncResult {
    Files.createDirectories(modsDir)
    Files.createDirectories(cacheDir)
    log("─── Моды (managed) ───")

    // ── Fetch modpack manifest ───────────────────────────────────────────
    val modpack = try {
        AlteraApi.fetchModpack()
    } catch (e: Exception) {
        // Coroutine cancellation must propagate; swallowing it here would turn a cancelled launch
        // into an empty sync result.
        if (e is CancellationException) throw e
        // With forceVerify a missing manifest is fatal. Otherwise the launch continues with
        // whatever is already in mods/.
        if (forceVerify) throw AlteraException(LauncherError.NET_MANIFEST)
        log("  ⚠ Не удалось получить модпак: ${e.message}")
        return ModManager.SyncResult(0, 0, 0)
    }
    if (modpack == null) {
        if (forceVerify) throw AlteraException(LauncherError.NET_MANIFEST)
        log("  ⚠ Модпак не найден на сервере")
        return ModManager.SyncResult(0, 0, 0)
    }

    // ── Check: is managed sync actually needed? ───────────────────────
    val localManifest = ModManager.loadManifest(modsDir)
    // The skip path also requires complete == true. forceVerify always bypasses it and rehashes
    // every jar.
    if (!forceVerify && localManifest != null && localManifest.modpackVersion == modpack.version) {
        ModManager.removeConflictingMods(modsDir, log)
        val allPresent = localManifest.requiredFileNames.all { modsDir.resolve(it).exists() }
        // complete == true означает: прошлая синхронизация дошла до самого конца
        // без единого пропуска. Неполная (complete=false) — НЕ считаем актуальной,
        // даже если все файлы на месте.
        when {
            allPresent && localManifest.complete -> {
                log("  ✓ Модпак v${modpack.version} актуален (skip sync)")
                return ModManager.SyncResult(0, 0, 0)
            }
            allPresent -> log("  ⚠ Модпак v${modpack.version}: прошлая синхронизация была неполной — повторяю")
            else -> log("  ⚠ Модпак v${modpack.version}: файлы не сходятся с манифестом — пересинхронизация")
        }
    }

    log("  Модпак: ${modpack.name} v${modpack.version}")
    // A blank mcVersion in the modpack falls back to the launcher's version when choosing
    // compatible mod versions.
    val targetMc = modpack.mcVersion.ifBlank { mcVersion }

    // ── Resolve + install mods ───────────────────────────────────────────
    var installed = 0
    var updated = 0
    var skipped = 0
    val manifestFileNames = mutableListOf<String>()
    val preserved = mutableListOf<Pair<String, String>>() // slug → old filename

    fun preserve(slug: String) {
        // Keep the previous version of this mod so cleanupUnmanagedFiles won't delete it.
        ModManager.preservePrevious(slug, localManifest?.requiredFileNames, modsDir, preserved)
    }

    for (modEntry in modpack.mods) {
        try {
            val version = ModrinthApi.getLatestVersion(
                modEntry.projectId, targetMc, loader, modEntry.pinnedVersion
            )
            if (version == null) {
                log("  ⚠ ${modEntry.slug}: нет совместимой версии для MC $targetMc")
                skipped++; preserve(modEntry.slug); continue
            }
            if (version.sha512.isBlank()) {
                log("  ⚠ ${modEntry.slug}: нет sha512 — пропуск (целостность не проверить)")
                skipped++; preserve(modEntry.slug); continue
            }
            // Only the last path segment is kept, after either separator, so a file name from the
            // API cannot place the jar outside modsDir or cacheDir.
            val rawName = version.fileName.substringAfterLast('/').substringAfterLast('\\')
            val fileName = rawName.ifBlank { "${modEntry.slug}.jar" }
            // A name containing ".." or starting with "." is refused. Such a mod counts as
            // skipped, so the saved manifest is marked incomplete.
            if (fileName.contains("..") || fileName.startsWith(".")) {
                log("  ⚠ ${modEntry.slug}: подозрительное имя файла — пропуск")
                skipped++; preserve(modEntry.slug); continue
            }
            manifestFileNames += fileName
            val targetFile = modsDir.resolve(fileName)
            val cachedFile = cacheDir.resolve(fileName)

            // Determine if this is a new install or an update; a matching jar is left alone
            if (targetFile.exists() && Files.size(targetFile) > 0L) {
                val h = ModManager.sha512(targetFile)
                // A jar that already matches is not counted and is not copied again, but its name
                // is still in manifestFileNames, so cleanup keeps it.
                if (h.equals(version.sha512, ignoreCase = true)) continue
                log("  ↻ ${modEntry.slug} — hash changed, updating")
                updated++
            } else {
                installed++
            }

            // Cache-first: download only if cache miss or hash mismatch
            if (!cachedFile.exists() || Files.size(cachedFile) == 0L) {
                log("  ⬇ ${modEntry.slug} → $fileName")
                ModManager.downloadVerifiedRetrying(version.url, cachedFile, version.sha512, modEntry.slug, log)
            } else if (ModManager.sha512(cachedFile).equals(version.sha512, ignoreCase = true)) {
                log("  ↻ ${modEntry.slug} (from cache)")
            } else {
                // Cache file exists but hash mismatch — re-download over it
                log("  ↻ ${modEntry.slug} — кэш не сходится, перекачиваю")
                ModManager.downloadVerifiedRetrying(version.url, cachedFile, version.sha512, modEntry.slug, log)
            }
            // Copying runs only after the cached file matches or was downloaded with a verified
            // hash, so mods/ gets only jars that passed the check.
            Files.copy(cachedFile, targetFile, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: Exception) {
            log("  ⚠ ${modEntry.slug}: ${e.message}")
            // Any failure for one mod is contained to that mod: it is skipped and its previous
            // file is preserved, so one bad download does not remove a working jar.
            skipped++; preserve(modEntry.slug)
        }
    }

    // Re-add preserved old files unless a file for the same slug is already present
    for ((slug, oldName) in preserved) {
        if (oldName !in manifestFileNames) {
            val prefix = slug.lowercase()
            // This is a case-insensitive prefix match on the slug. If a newer file starting with
            // the slug is in the manifest and on disk, the old name is not re-added and cleanup
            // may remove it.
            val replaced = manifestFileNames.any { it.lowercase().startsWith(prefix) && modsDir.resolve(it).exists() }
            if (!replaced) {
                manifestFileNames += oldName
                log("  ↺ $slug: оставляю прежнюю версию ($oldName)")
            }
        }
    }

    // Clean up mods that are no longer managed by the modpack.
    ModManager.cleanupUnmanagedFiles(modsDir, manifestFileNames, localManifest?.requiredFileNames ?: emptyList(), log)

    ModManager.removeConflictingMods(modsDir, log)

    // ── Shaderpacks ──────────────────────────────────────────────────────────
    if (modpack.shaderpacks.isNotEmpty()) {
        // Shaderpacks are synced into the parent of mods/ (the game directory). If mods/ has no
        // parent, modsDir itself is used.
        ModManager.syncShaderpacks(modsDir.parent ?: modsDir, cacheDir, modpack.shaderpacks, targetMc, log)
    }

    // complete is true only when nothing was skipped. Any skip forces a full resync on the next
    // launch, even at the same modpack version.
    ModManager.saveManifest(modsDir, modpack, manifestFileNames, skipped == 0)
    log("  ✓ Моды: $installed установлено, $updated обновлено, $skipped пропущено")
    if (skipped > 0) {
        log("  ⚠ Сборка неполная: $skipped мод(ов) не установлено — лаунчер повторит установку при следующем запуске")
    }
    return ModManager.SyncResult(installed, updated, skipped)
}
