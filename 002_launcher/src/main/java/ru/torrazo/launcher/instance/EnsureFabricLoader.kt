/*
 * Makes sure a Fabric loader exists for the instance's Minecraft version. If VersionResolver finds
 * one, it returns early. Otherwise it downloads the pinned installer jar to a temp file, checks
 * its SHA-512 and runs it with the given Java executable. It then looks up the loader again to
 * confirm the install worked.
 */
package ru.torrazo.launcher.instance

import java.nio.file.Files
import java.nio.file.Path

import ru.torrazo.launcher.api.HttpEngine
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.util.IntegrityVerifier

internal suspend fun ensureFabricLoaderIo(
    mcDir: Path,
    instance: Instance,
    log: (String) -> Unit,
    javaPath: String,
) {
    val fabricJar = VersionResolver.findFabricLoader(mcDir, instance.mcVersion)

    // A non-null path still counts as absent when the file is missing on disk, so the installer
    // runs.
    if (fabricJar != null && Files.exists(fabricJar)) {
        log("  [OK] Fabric loader found")
        return
    }

    log("  [DL] Fabric не установлен — устанавливаем...")

    val fabricInstallerUrl =
        "https://maven.fabricmc.net/net/fabricmc/fabric-installer/1.0.1/fabric-installer-1.0.1.jar"
    val fabricInstallerSha512 =
        "6e77702af63d9eb6e83adb01aa96a6e057811f524a7787ae48519cd85352f142c30a35f9d9c7794164726eb11e12ce664da6c3a40c8ada3e0294063f38f4636b"

    val tempInstaller = Files.createTempFile("fabric-installer-", ".jar")
    try {
        HttpEngine.downloadFile(fabricInstallerUrl, tempInstaller)
        // The hash is checked before the jar is ever executed.
        IntegrityVerifier.verifySha512(tempInstaller, fabricInstallerSha512)
        log("  [OK] Fabric installer скачан (хэш проверен)")

        // inheritIO sends the installer's output to this process's console, not to the log
        // callback.
        val process =
            ProcessBuilder(
                javaPath,
                "-jar",
                tempInstaller.toString(),
                "client",
                "-mcversion",
                instance.mcVersion,
                "-dir",
                mcDir.toString(),
                "-noprofile",
            ).apply { inheritIO() }
                .start()

        val exitCode = process.waitFor()
        if (exitCode != 0) throw Exception("Fabric installer exited with code $exitCode")

        // A zero exit code alone is not trusted; the loader jar must also be found afterwards.
        val installed = VersionResolver.findFabricLoader(mcDir, instance.mcVersion)
        if (installed == null || !Files.exists(installed)) {
            throw Exception("Fabric installed but loader JAR not found")
        }
        log("  [OK] Fabric установлен: ${installed.fileName}")
    } finally {
        // The temp jar is removed whether the install succeeds or throws.
        Files.deleteIfExists(tempInstaller)
    }
}
