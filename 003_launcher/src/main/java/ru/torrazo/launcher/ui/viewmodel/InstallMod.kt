package ru.torrazo.launcher.ui.viewmodel

import java.nio.file.Path

import ru.torrazo.launcher.api.HttpEngine
import ru.torrazo.launcher.model.ModVersion
import ru.torrazo.launcher.util.IntegrityVerifier

/**
 * Downloads [version.url] to [modsDir]/[version.fileName], verifying SHA-512
 * when the API provides a hash.
 *
 * [onComplete] is called after the progress indicator has been removed, with
 * `true` on success and `false` on failure.
 */
internal suspend fun ModsViewModel.installModCoroutine(
    modsDir: Path,
    version: ModVersion,
    onComplete: (Boolean) -> Unit,
) {
    try {
        // Normalizing both paths before comparing keeps a file name with ".." segments from
        // escaping the mods directory; a name that resolves to the directory itself is also
        // rejected.
        val baseDir = modsDir.toAbsolutePath().normalize()
        val target = baseDir.resolve(version.fileName).normalize()
        require(target.startsWith(baseDir) && target != baseDir) {
            "Invalid file name: ${version.fileName}"
        }
        // The entry is added with 0 before any bytes arrive so the indicator shows at once;
        // progress updates only replace it when the total size is known.
        _installProgress.value = _installProgress.value + (version.projectId to 0f)

        HttpEngine.downloadFile(
            version.url,
            target,
            onProgress = { current, total ->
                if (total > 0) _installProgress.value = _installProgress.value + (version.projectId to (current / total.toFloat()))
            },
        )
        // SHA-512 verification
        if (version.sha512.isNotBlank()) {
            IntegrityVerifier.verifySha512(target, version.sha512)
        }
        // The progress entry is removed before onComplete in both paths, so the callback never
        // sees a stale indicator.
        _installProgress.value = _installProgress.value - version.projectId
        onComplete(true)
    } catch (e: Exception) {
        _installProgress.value = _installProgress.value - version.projectId
        System.err.println("[INSTALL] Failed: ${e.message}")
        onComplete(false)
    }
}
