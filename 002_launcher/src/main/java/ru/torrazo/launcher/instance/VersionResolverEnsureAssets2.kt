/*
 * Makes sure the asset objects listed by an instance's asset index exist under mcDir/assets. It
 * reads the version JSON to find the asset index id and URL, downloads that index once, then scans
 * it for object hashes whose files are absent. The missing hashes go to ensureAssetsJobs inside a
 * coroutineScope, together with a 32-permit semaphore and two shared atomic counters. Those
 * counters then drive the closing log lines. A missing version JSON or unreadable assetIndex
 * fields end the call early with a warning.
 */
package ru.torrazo.launcher.instance

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import ru.torrazo.launcher.api.HttpEngine
import ru.torrazo.launcher.model.Instance

/**
 * Downloads the asset index and any missing Minecraft asset objects.
 */
internal suspend fun ensureAssetsIo(mcDir: Path, instance: Instance, log: (String) -> Unit) {
    val assetsDir = mcDir.resolve("assets")
    val indexesDir = assetsDir.resolve("indexes")
    val objectsDir = assetsDir.resolve("objects")
    Files.createDirectories(indexesDir)
    Files.createDirectories(objectsDir)

    // Читаем version JSON чтобы извлечь assetIndex
    val versionJsonFile = mcDir.resolve("versions").resolve(instance.mcVersion)
        .resolve("${instance.mcVersion}.json")
    if (!Files.exists(versionJsonFile)) {
        log("  [WARN] Version JSON not found, cannot download assets")
        return
    }

    val versionJson = Files.readString(versionJsonFile)
    val assetId = VersionResolver.extractAssetId(versionJson)
    val indexUrl = VersionResolver.extractAssetIndexUrl(versionJson)
    if (assetId == null || indexUrl == null) {
        log("  [WARN] Cannot parse assetIndex from version JSON")
        return
    }

    // Скачиваем asset index
    val indexFile = indexesDir.resolve("$assetId.json")
    // An index already on disk is reused as it is and never fetched again.
    if (!Files.exists(indexFile)) {
        log("  [DL] Скачиваем индекс ассетов ($assetId)...")
        val response = HttpEngine.client.get(indexUrl)
        val indexJson = response.bodyAsText()
        Files.writeString(indexFile, indexJson)
    }

    // Парсим asset index JSON
    val indexJson = Files.readString(indexFile)
    // Uses a regex scan, not a JSON parse. Only lowercase 40-character hex values match, and every
    // match counts, so a hash listed twice adds two to totalObjects and can be queued twice.
    val hashPattern = java.util.regex.Pattern.compile(
        "\"hash\"\\s*:\\s*\"([a-f0-9]{40})\""
    )
    val hm = hashPattern.matcher(indexJson)
    val missingHashes = mutableListOf<String>()
    var totalObjects = 0
    while (hm.find()) {
        totalObjects++
        val hash = hm.group(1)
        // Objects sit in a folder named by the hash's first two characters, so "ab12…" maps to
        // objects/ab/ab12….
        val prefix = hash.substring(0, 2)
        val objectFile = objectsDir.resolve(prefix).resolve(hash)
        if (!Files.exists(objectFile)) {
            missingHashes.add(hash)
        }
    }

    // When nothing is missing, the function logs no download summary.
    if (missingHashes.isEmpty()) return

    log("  [DL] Скачиваем ассеты: ${missingHashes.size}/${totalObjects}...")

    val resourcesBase = "https://resources.download.minecraft.net/"
    val downloaded = AtomicInteger(0)
    val failed = AtomicInteger(0)
    val semaphore = Semaphore(32)

    // coroutineScope returns only after every coroutine started inside it completes, so the
    // counters read below are final.
    coroutineScope { ensureAssetsJobs(missingHashes, semaphore, objectsDir, resourcesBase, downloaded, log, failed) }

    if (failed.get() > 0) {
        log("  [WARN] Не удалось скачать ${failed.get()} ассетов")
    }
    // Printed even when some downloads failed, after the warning above.
    log("  [OK] Ассеты: ${downloaded.get()} файлов загружено")
}
