/*
 * Installs the NeoForge client into mcDir by running its installer jar, unless a matching profile
 * already exists. The work runs on the IO dispatcher in a fixed order: look for the profile,
 * resolve a version, download the installer to a temp file, ensure launcher profiles, run it with
 * --installClient, then look for the profile again. The temp installer is deleted on both success
 * and failure.
 */
package ru.torrazo.launcher.instance

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.torrazo.launcher.api.HttpEngine
import ru.torrazo.launcher.model.Instance

/**
 * Полная установка NeoForge через --installClient.
 */
internal suspend fun installNeoForge(
    mcDir: Path,
    instance: Instance,
    log: LogCallback,
    javaPath: String
) = withContext(Dispatchers.IO) {
    // Сначала проверяем — может NeoForge уже установлен
    val existing = NeoForgeResolver.findNeoForgeProfile(mcDir, instance.mcVersion)
    // A profile that already exists for this MC version skips the whole install, so a rerun costs
    // only a lookup.
    if (existing != null) {
        log("  [OK] NeoForge найден: ${existing.fileName}")
        return@withContext
    }

    log("  [DL] NeoForge не установлен — устанавливаем...")

    // Определяем версию
    val neoforgeVersion = NeoForgeResolver.resolveNeoForgeVersion(instance.mcVersion, log)
        ?: throw Exception("NeoForge не доступен для MC ${instance.mcVersion}")
    log("  [OK] NeoForge version: $neoforgeVersion")

    // Скачиваем installer
    val installerUrl = "https://maven.neoforged.net/releases/net/neoforged/neoforge/" +
        "$neoforgeVersion/neoforge-$neoforgeVersion-installer.jar"

    // This is created before the try block so that the finally block can always delete it.
    val tempInstaller = Files.createTempFile("neoforge-installer-", ".jar")
    try {
        log("  [DL] Скачиваем NeoForge installer...")

        // Проверяем SHA1 если доступен
        val expectedSha1 = try {
            val sha1Url = "$installerUrl.sha1"
            val resp = HttpEngine.client.get(sha1Url)
            // A SHA-1 hex digest is 40 characters, so trimming and taking 40 drops any text after
            // the hash. Any failure to fetch it gives null instead of stopping the install.
            resp.bodyAsText().trim().take(40)
        } catch (_: Exception) {
            null
        }

        HttpEngine.downloadFileVerified(installerUrl, tempInstaller, expectedSha1)
        log("  [OK] NeoForge installer скачан + verified (${Files.size(tempInstaller) / 1024 / 1024} MB)")

        // Создаём launcher_profiles.json, если его нет
        InstallerUtils.ensureLauncherProfiles(mcDir)

        log("  [DL] Устанавливаем NeoForge...")

        val exitCode = InstallerUtils.runInstaller(
            javaPath, tempInstaller, listOf("--installClient", mcDir.toString()),
            mcDir, tag = "NF", log = log
        )

        if (exitCode != 0) {
            throw Exception("NeoForge installer exited with code $exitCode")
        }

        // Проверяем что версия появилась
        val installed = NeoForgeResolver.findNeoForgeProfile(mcDir, instance.mcVersion)
        // A zero exit code is not enough on its own; the profile must also be found afterwards.
        if (installed != null) {
            log("  [OK] NeoForge установлен: ${installed.fileName}")
        } else {
            throw Exception("NeoForge installer succeeded but profile not found")
        }
    } finally {
        Files.deleteIfExists(tempInstaller)
    }
}
