/*
 * Installs Forge for an instance unless a Forge profile for its Minecraft version already exists.
 * It resolves a Forge version, fetches the installer's published SHA-1 and downloads the installer
 * into a temp jar checked against that hash, then runs it with --installClient. A profile
 * appearing afterwards decides success, and the temp jar is deleted in every case.
 */
package ru.torrazo.launcher.instance

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.nio.file.Files
import java.nio.file.Path
import ru.torrazo.launcher.api.HttpEngine
import ru.torrazo.launcher.model.Instance

/**
 * Скачивает и запускает Forge installer.
 */
suspend fun installOnIo(mcDir: Path, instance: Instance, log: (String) -> Unit, javaPath: String) {
    // The early return when a profile exists lets repeated calls skip the network entirely.
    val existing = ForgeResolver.findForgeProfile(mcDir, instance.mcVersion)
    if (existing != null) { log("  [OK] Forge найден: ${existing.fileName}"); return }
    log("  [DL] Forge не установлен — устанавливаем...")
    val forgeVersion = ForgeResolver.resolveForgeVersion(instance.mcVersion, log)
        ?: throw Exception("Forge не доступен для MC ${instance.mcVersion}")
    log("  [OK] Forge version: ${instance.mcVersion}-${forgeVersion}")
    InstallerUtils.ensureLauncherProfiles(mcDir)
    // The coordinate joins both versions, e.g. MC 1.20.1 with Forge 47.2.0 gives 1.20.1-47.2.0 and
    // forge-1.20.1-47.2.0-installer.jar.
    val coord = "${instance.mcVersion}-${forgeVersion}"
    val url = "https://maven.minecraftforge.net/net/minecraftforge/forge/" +
        "$coord/forge-$coord-installer.jar"
    val tempJar = Files.createTempFile("forge-installer-", ".jar")
    try {
        log("  [DL] Скачиваем Forge installer...")
        // Checksum is required: the installer is verified against the published SHA-1 before it runs
        val sha1 = try {
            HttpEngine.client.get("$url.sha1")
                .bodyAsText().trim().take(40)
        } catch (e: Exception) {
            throw Exception("Не удалось получить контрольную сумму Forge installer", e)
        }
        // Only the first 40 characters are kept, so trailing text after the digest is dropped;
        // anything not exactly 40 hex characters stops the install before the download.
        if (!sha1.matches(Regex("[0-9a-fA-F]{40}"))) {
            throw Exception("Некорректная контрольная сумма Forge installer")
        }
        HttpEngine.downloadFileVerified(
            url, tempJar,
            sha1,
        )
        log("  [OK] Forge installer скачан + verified " +
            "(${(Files.size(tempJar)) / 1024 / 1024} MB)")
        log("  [DL] Устанавливаем Forge...")
        val exitCode = InstallerUtils.runInstaller(
            javaPath, tempJar, listOf("--installClient", mcDir.toString()), mcDir, "FG", log
        )
        // A zero exit code with no profile is an error, while a nonzero exit code falls back to
        // extracting the profile from the jar.
        val profile = ForgeResolver.findForgeProfile(mcDir, instance.mcVersion)
        if (profile != null) {
            log("  [OK] Forge установлен: ${profile.fileName}")
        } else if (exitCode == 0) {
            throw Exception("Forge installer succeeded but profile not found")
        } else {
            log("  [WARN] Installer failed (code $exitCode), extracting profile manually...")
            ForgeResolver.extractProfileFromInstaller(mcDir, instance.mcVersion, forgeVersion, tempJar, javaPath, log)
        }
    } finally { Files.deleteIfExists(tempJar) }
}
