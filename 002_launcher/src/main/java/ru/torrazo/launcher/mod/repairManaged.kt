package ru.torrazo.launcher.mod

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resets the launcher-managed state of a game directory so that the next
 * launch reinstalls the modpack's mods: drops the mods manifest and the
 * server resource pack cache and removes conflicting mods.
 *
 * Settings and saves are not touched.
 */
suspend fun ModManager.repairManaged(gameDir: Path, log: (String) -> Unit = {}): Unit = withContext(Dispatchers.IO) {
    val modsDir = gameDir.resolve("mods")

    // 1. Manifest — next launch does a full resync.
    runCatching { Files.deleteIfExists(modsDir.resolve(".altera-mods.json")) }
        .onSuccess { log("  🔧 Манифест модов сброшен — при следующем запуске будет полная пересинхронизация") }

    // 2. RPC cache — forces the server resource pack to re-apply.
    if (runCatching { Files.deleteIfExists(gameDir.resolve("config/rpc-data.json")) }.getOrDefault(false)) {
        log("  🔧 Кэш серверного ресурс-пака сброшен — при входе пак применится заново")
    }

    // 3. Conflicting mods already on disk
    if (Files.isDirectory(modsDir)) {
        ModManager.removeConflictingMods(modsDir, log)
    }
    log("  ✓ Готово. Запустите игру, чтобы лаунчер переустановил моды сборки.")
}
