package ru.torrazo.launcher.instance

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.delay

import ru.torrazo.launcher.api.HttpEngine
import ru.torrazo.launcher.model.Instance

/**
 * Downloads and registers Fabric unless a loader is already present:
 * 1. Fetches latest stable Fabric loader version (with retry)
 * 2. Downloads Fabric profile JSON (with retry)
 * 3. Writes the profile JSON into versions/<id>/<id>.json
 * 4. Downloads fabric-loader jar from maven.fabricmc.net (with retry)
 */
suspend fun installLoader(mcDir: Path, instance: Instance, log: (String) -> Unit) {
    val loaderJar = VersionResolver.findFabricLoader(mcDir, instance.mcVersion)
    if (loaderJar != null && Files.exists(loaderJar)) {
        log("  [OK] Fabric loader найден")
        return
    }

    log("  [DL] Fabric не установлен — устанавливаю...")

    // 1. Get latest stable Fabric loader — retry 3×
    val loaderVer = FabricResolver.retryNullable(3) {
        fabricLoaderVersion(instance)
    } ?: throw Exception("Не найден Fabric loader для ${instance.mcVersion} (нет сети до fabricmc.net?)")

    // The id must match both the directory and the JSON file name below, since the profile is
    // stored as versions/<id>/<id>.json.
    val fabricJsonId = "fabric-loader-$loaderVer-${instance.mcVersion}"
    val versionDir = mcDir.resolve("versions").resolve(fabricJsonId)
    // The directory is created before the profile download, so a failed download can leave an
    // empty version directory behind.
    Files.createDirectories(versionDir)

    // 2. Download Fabric profile JSON (must contain mainClass)
    val fabricJson = FabricResolver.retryNullable(3) {
        fabricProfileJson(instance, loaderVer)
    } ?: throw Exception("Не удалось получить профиль Fabric для $loaderVer")

    val jsonFile = versionDir.resolve("$fabricJsonId.json")
    // The profile is written before the jar is fetched; if the jar download fails, the JSON
    // remains on disk.
    Files.writeString(jsonFile, fabricJson)

    // 3. Download Fabric loader jar — with retry
    val jarDir = mcDir.resolve("libraries/net/fabricmc/fabric-loader/$loaderVer")
    val jarFile = jarDir.resolve("fabric-loader-$loaderVer.jar")
    Files.createDirectories(jarDir)

    var success = false
    var lastError: Exception? = null
    // The jar gets up to three attempts with waits of 1500 ms and then 3000 ms between them, and
    // no wait after the third failure.
    for (attempt in 1..3) {
        try {
            HttpEngine.downloadFile(
                "https://maven.fabricmc.net/net/fabricmc/fabric-loader/$loaderVer/fabric-loader-$loaderVer.jar",
                jarFile
            )
            success = true
            break
        } catch (e: Exception) {
            lastError = e
            log("  ⚠ Fabric loader jar: попытка $attempt/3 — ${e.message}")
            if (attempt < 3) delay(1500L * attempt)
        }
    }
    // Only the last error's message is reported; earlier attempt messages go to the log only.
    if (!success) {
        throw Exception("Не удалось скачать Fabric loader jar: ${lastError?.message}")
    }

    log("  [OK] Fabric $loaderVer установлен (Fabric Meta)")
}
