package ru.torrazo.launcher.mod

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/** Качает и ставит обновление; старый файл убирается. Возвращает новый путь. */
internal suspend fun applyModUpdate(
    update: ModUpdater.Update,
    cacheDir: Path,
    log: (String) -> Unit,
): Path {
    // The name comes from the remote target, so it is sanitized before any path is built from it;
    // a null result aborts before anything is downloaded or written.
    val safe = ModUpdater.safeFileName(update.target.fileName)
        ?: error("Подозрительное имя файла")
    val dir = update.path.parent
    // маркер .disabled сохраняем — мод так и останется отключённым
    val disabled = update.path.fileName.toString().endsWith(".disabled")
    val newPath = dir.resolve(if (disabled) "$safe.disabled" else safe)

    Files.createDirectories(cacheDir)
    val cacheFile = cacheDir.resolve(safe)
    // переиспользуем кэш только если хэш по-прежнему верный
    val cacheValid = Files.exists(cacheFile) && Files.size(cacheFile) > 0 &&
        ModManager.sha512(cacheFile).equals(update.target.sha512, ignoreCase = true)
    if (!cacheValid) {
        ModManager.downloadVerifiedRetrying(update.target.url, cacheFile, update.target.sha512, safe, log)
    }
    // The copy lands in a ".part" file in the same directory first, so the final move only
    // replaces newPath after all the bytes are written. A failed copy never leaves a half-written
    // file under the mod's name.
    val part = dir.resolve("$safe.part")
    Files.copy(cacheFile, part, StandardCopyOption.REPLACE_EXISTING)
    Files.move(part, newPath, StandardCopyOption.REPLACE_EXISTING)

    // When the name is unchanged, the move has already overwritten the old file, and deleting
    // update.path would remove the new one.
    if (newPath != update.path) {
        try {
            Files.deleteIfExists(update.path)
        } catch (e: Exception) {
            // старый файл занят и не удаляется — тогда откатываем новый
            runCatching { Files.deleteIfExists(newPath) }
            throw IllegalStateException("Старый файл занят — закройте игру и попробуйте снова", e)
        }
    }
    log("  ✓ Обновлён: ${update.path.fileName} → ${newPath.fileName}")
    return newPath
}
