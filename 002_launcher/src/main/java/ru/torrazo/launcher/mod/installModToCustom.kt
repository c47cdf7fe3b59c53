package ru.torrazo.launcher.mod

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.torrazo.launcher.api.HttpEngine
import ru.torrazo.launcher.api.ModrinthApi
import ru.torrazo.launcher.util.IntegrityVerifier

suspend fun ModManager.installModToCustom(
    modsDir: Path, cacheDir: Path, projectId: String,
    mcVersion: String, loader: String,
    log: (String) -> Unit
): Boolean = withContext(Dispatchers.IO) {
    try {
        Files.createDirectories(modsDir)
        Files.createDirectories(cacheDir)

        val version = ModrinthApi.getLatestVersion(projectId, mcVersion, loader)
        if (version == null) { log("  ⚠ Нет совместимой версии для MC $mcVersion"); return@withContext false }

        val fileName = version.fileName
        // Both paths are checked before any file work, so a version file name cannot escape the
        // cache or mods folder.
        val file = resolveInside(cacheDir, fileName)
        // An existing non-empty file counts as already installed.
        val target = resolveInside(modsDir, fileName)
        // Only the file name is compared, so a same-named file of any content is kept.
        if (Files.exists(target) && Files.size(target) > 0) {
            log("  ✓ $fileName уже установлен"); return@withContext true
        }
        // A non-empty cached file is reused only if it passes the hash check; a fresh download is checked.
        if (!Files.exists(file) || Files.size(file) == 0L ||
            (version.sha512.isNotBlank() && !sha512(file).equals(version.sha512, true))) {
            log("  ⬇ $fileName")
            HttpEngine.downloadFile(version.url, file)
            // A hash mismatch throws, the catch logs it and returns false; the bad file left in the
            // cache fails the check above on the next call.
            if (version.sha512.isNotBlank()) IntegrityVerifier.verifySha512(file, version.sha512)
        }
        Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING)
        log("  ✓ Установлен: $fileName"); true
    } catch (e: Exception) { log("  ⚠ Ошибка: ${e.message}"); false }
}

private fun resolveInside(dir: Path, name: String): Path {
    val base = dir.toAbsolutePath().normalize()
    val resolved = base.resolve(name).normalize()
    // Rejects names such as "../x" or "." that normalize outside or onto the folder itself; the
    // unnormalized path is what gets returned.
    require(resolved.startsWith(base) && resolved != base) { "Недопустимое имя файла: $name" }
    return dir.resolve(name)
}
