/*
 * Checks whether Quilt is already set up for the instance's Minecraft version and, if not,
 * installs it. It takes the newest loader version and writes that version's profile JSON from the
 * Quilt meta API into versions/<profileId>, then makes sure the loader jar is present. If the
 * download fails, the work passes to the installer instead, and the jar step is skipped.
 */
package ru.torrazo.launcher.instance

import java.nio.file.Files
import java.nio.file.Path

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText

import ru.torrazo.launcher.api.HttpEngine
import ru.torrazo.launcher.model.Instance

/**
 * Installs the Quilt loader for an instance only when no loader jar or no profile for its MC
 * version is found; a profile JSON already on disk is reused and not downloaded again.
 */
internal suspend fun quiltInstallBlock(
    mcDir:    Path,
    instance: Instance,
    log:      (String) -> Unit,
    javaPath: String
) {
    val qLoader = QuiltResolver.findQuiltLoader(mcDir, instance.mcVersion)
    val profile = QuiltResolver.findQuiltProfileDir(mcDir, instance.mcVersion)
    // Both parts must exist: a loader jar alone, or a profile directory without its matching
    // <dirName>.json, still triggers a full install.
    if (qLoader != null && Files.exists(qLoader) && profile != null && Files.exists(profile.resolve("${profile.fileName}.json"))) {
        log("  [OK] Quilt loader найден")
        return
    }
    log("  [DL] Quilt не установлен — устанавливаем...")
    val loaderVersion = QuiltResolver.fetchLatestLoaderVersion(log)
    log("  [OK] Quilt loader version: $loaderVersion")

    // The same id names both the directory and the JSON file, so the next run's check on the
    // profile directory can find it.
    val profileId  = "quilt-loader-$loaderVersion-${instance.mcVersion}"
    val profileDir = mcDir.resolve("versions").resolve(profileId)
    val profileJsonFile = profileDir.resolve("$profileId.json")
    // An existing profile JSON is kept as it is. Only the loader jar step below still runs for it.
    if (!Files.exists(profileJsonFile)) {
        Files.createDirectories(profileDir)
        val meta = "https://meta.quiltmc.org/v3"
        val profileUrl = "$meta/versions/loader/${instance.mcVersion}/$loaderVersion/profile/json"
        log("  [DL] Скачиваем Quilt profile...")
        try {
            val profileJson = HttpEngine.client.get(profileUrl) {
                header("User-Agent", "AlteraLauncher/3.0 (launcher.example)")
            }.bodyAsText()
            Files.writeString(profileJsonFile, profileJson)
            log("  [OK] Quilt profile сохранён")
        } catch (e: Exception) {
            // Meta API unavailable: fall back to the official installer
            log("  [WARN] Profile API failed, trying installer: ${e.message}")
            // The installer path is expected to provide the jar, so this returns before
            // ensureQuiltLoaderJar.
            QuiltResolver.installViaInstaller(instance, mcDir, javaPath, log)
            return
        }
    }
    QuiltResolver.ensureQuiltLoaderJar(mcDir, loaderVersion, log)
    log("  [OK] Quilt установлен: $profileId")
}
