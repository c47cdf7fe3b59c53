/*
 * Makes sure the Minecraft client JAR and its version JSON for an instance exist under
 * versions/<mcVersion> in mcDir, and returns the JAR path. A cached JAR is checked against the
 * SHA-1 from the cached JSON, or only for zip readability when no hash is available, and is
 * deleted if the check fails. If either file is not usable, the version JSON is fetched again
 * through the Mojang version manifest. The JAR is downloaded only when it did not pass
 * verification.
 */
package ru.torrazo.launcher.instance

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.nio.file.Path
import ru.torrazo.launcher.api.HttpEngine
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.util.IntegrityVerifier

internal suspend fun ensureClientJarIo(
    mcDir: Path,
    instance: Instance,
    log: (String) -> Unit,
): Path {
    val versionsDir = mcDir.resolve("versions").resolve(instance.mcVersion)
    val clientJar   = versionsDir.resolve("${instance.mcVersion}.jar")
    val versionJsonFile = versionsDir.resolve("${instance.mcVersion}.json")

    // A JSON file of 100 bytes or less counts as missing, so a truncated file is fetched again.
    val jsonOk = java.nio.file.Files.exists(versionJsonFile) &&
        java.nio.file.Files.size(versionJsonFile) > 100L

    // A JAR of 1,000,000 bytes or less is treated as absent without hashing it.
    var clientOk = java.nio.file.Files.exists(clientJar) &&
        java.nio.file.Files.size(clientJar) > 1_000_000L
    if (clientOk) {
        // Prefer the SHA-1 from the cached version JSON; fall back to a zip readability check
        val expectedSha1 = if (jsonOk) {
            runCatching {
                VersionResolver.extractClientArtifact(java.nio.file.Files.readString(versionJsonFile))?.second
            }.getOrNull()
        } else null
        clientOk = if (expectedSha1 != null) {
            // An exception while hashing counts as a mismatch, because getOrDefault returns false.
            runCatching { IntegrityVerifier.sha1(clientJar).equals(expectedSha1, ignoreCase = true) }
                .getOrDefault(false)
        } else {
            VersionResolver.isReadableZip(clientJar)
        }
        if (!clientOk) {
            log("  [WARN] Клиентский JAR повреждён — удаляю и перекачиваю")
            runCatching { java.nio.file.Files.delete(clientJar) }
        }
    }

    if (clientOk && jsonOk) {
        log("  [OK] Client JAR found + verified (${java.nio.file.Files.size(clientJar) / 1024 / 1024} MB)")
        return clientJar
    }

    java.nio.file.Files.createDirectories(versionsDir)

    val manifest = HttpEngine.client.get("https://piston-meta.mojang.com/mc/game/version_manifest_v2.json").bodyAsText()
    val versionUrl = VersionResolver.findVersionUrl(manifest, instance.mcVersion)
        ?: throw Exception("Version ${instance.mcVersion} not found in Mojang manifest")

    val versionJson = HttpEngine.client.get(versionUrl).bodyAsText()
    java.nio.file.Files.writeString(versionJsonFile, versionJson)

    // This is reached only when the JAR verified but the JSON was bad, so only the JSON needed
    // restoring.
    if (clientOk) {
        log("  [OK] Client JAR present — восстановлен version JSON")
        return clientJar
    }

    log("  [DL] Downloading Minecraft ${instance.mcVersion} client...")
    // If the client artifact is missing, this throws, and the JSON written above stays on disk.
    val (url, sha1) = VersionResolver.extractClientArtifact(versionJson)
        ?: throw Exception("Client download info not found in version JSON")

    HttpEngine.downloadFileVerified(url, clientJar, sha1)
    log("  [OK] Client downloaded + verified (${java.nio.file.Files.size(clientJar) / 1024 / 1024} MB)")
    return clientJar
}
