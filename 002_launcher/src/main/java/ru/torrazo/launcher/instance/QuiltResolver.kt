/*
 * Installs and locates the Quilt mod loader for a Minecraft instance. install and resolveLibraries
 * move their work onto Dispatchers.IO and hand it to quiltInstallBlock and quiltResolveLibraries.
 * installViaInstaller downloads the installer JAR to a temp file, runs it against the game
 * directory, and then confirms the result with findQuiltLoader. fetchLatestLoaderVersion and
 * ensureQuiltLoaderJar fetch loader metadata and JARs directly into the Maven-style libraries
 * tree. getProfileDir looks for the installer's version folder under versions.
 */
package ru.torrazo.launcher.instance

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.decodeFromString
import ru.torrazo.launcher.api.HttpEngine
import ru.torrazo.launcher.model.Instance

/**
 * Quilt loader resolver — fabric-like, installed via quilt-installer JAR (unattended).
 */
object QuiltResolver : LoaderResolver {

    private const val QUILT_MAIN = "org.quiltmc.loader.impl.launch.knot.KnotClient"
    private const val QUILT_META_LOADER = "https://meta.quiltmc.org/v3/versions/loader"
    private const val QUILT_INSTALLER_URL =
        "https://maven.quiltmc.org/repository/release/org/quiltmc/quilt-installer/latest/quilt-installer-latest.jar"

    /**
     * Unknown keys are ignored, so extra fields in the meta response do not break decoding into
     * QuiltLoaderVersion, which keeps only version and build.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Running on Dispatchers.IO keeps blocking file, network and process work off the caller's
     * dispatcher.
     */
    override suspend fun install(instance: Instance, mcDir: Path, javaPath: String, log: (String) -> Unit) {
        withContext(Dispatchers.IO) {
            quiltInstallBlock(mcDir, instance, log, javaPath)
        }
    }

    /**
     * Скачивает quilt-installer-latest.jar во временный файл и запускает его
     * (`install client <mcVersion> --install-dir=<mcDir> --no-profile`),
     * затем проверяет, что JAR загрузчика появился в libraries.
     */
    internal suspend fun installViaInstaller(
        instance: Instance, mcDir: Path, javaPath: String, log: (String) -> Unit,
    ) {
        // The temp file is created before try, so the finally block only deletes a file that
        // actually exists; if creation throws, there is nothing to clean up.
        val installerJar = Files.createTempFile("quilt-installer-", ".jar")
        try {
            HttpEngine.downloadFile(QUILT_INSTALLER_URL, installerJar)
            log("  [OK] Quilt installer скачан")

            val installerArgs = listOf(
                "install", "client",
                instance.mcVersion,
                "--install-dir=$mcDir",
                "--no-profile",
            )

            val exitCode = InstallerUtils.runInstaller(
                javaPath,
                installerJar,
                installerArgs,
                mcDir,
                "QT",
                log,
            )
            // A nonzero exit aborts the install, and the finally block still removes the installer
            // JAR.
            if (exitCode != 0) {
                throw Exception("Quilt installer exited with code $exitCode")
            }

            // A zero exit code alone is not trusted: the install fails unless a loader JAR is
            // found in the libraries tree.
            val loaderJar = findQuiltLoader(mcDir, instance.mcVersion)
            if (loaderJar == null || !Files.exists(loaderJar)) {
                throw Exception("Quilt installed but loader JAR not found")
            }
            log("  [OK] Quilt установлен через installer: ${loaderJar.fileName}")
        } finally {
            // This runs on success and on every thrown exception, so no installer JAR is left in
            // the temp directory.
            Files.deleteIfExists(installerJar)
        }
    }

    override suspend fun resolveLibraries(instance: Instance, mcDir: Path, log: (String) -> Unit): List<Path> {
        return withContext(Dispatchers.IO) { quiltResolveLibraries(mcDir, instance, log) }
    }

    override fun getMainClass(instance: Instance): String = QUILT_MAIN

    override fun getProfileDir(mcDir: Path, mcVersion: String): Path? = findQuiltProfileDir(mcDir, mcVersion)

    internal suspend fun fetchLatestLoaderVersion(log: (String) -> Unit): String {
        return try {
            val versions = HttpEngine.client.get(QUILT_META_LOADER) {
                header("User-Agent", "AlteraLauncher/3.0 (launcher.example)")
            }.bodyAsText()
            val loaderVersions = json.decodeFromString<List<QuiltLoaderVersion>>(versions)
            // Pre-releases are skipped by substring, so "0.30.0-beta.1" is passed over in favour
            // of a later entry such as "0.29.2".
            val stable = loaderVersions.firstOrNull { !it.version.contains("beta") && !it.version.contains("alpha") }
            // If nothing is stable, the first entry is used; an empty list makes first() throw,
            // which the catch turns into the fixed fallback version.
            stable?.version ?: loaderVersions.first().version
        } catch (e: Exception) {
            log("  [WARN] Cannot fetch Quilt versions: ${e.message}")
            "0.29.2"
        }
    }

    internal suspend fun ensureQuiltLoaderJar(mcDir: Path, loaderVersion: String, log: (String) -> Unit) {
        // For version 0.29.2, this gives
        // libraries/org/quiltmc/quilt-loader/0.29.2/quilt-loader-0.29.2.jar.
        val libDir = mcDir.resolve("libraries/org/quiltmc/quilt-loader/$loaderVersion")
        val jarPath = libDir.resolve("quilt-loader-$loaderVersion.jar")

        // Presence alone counts as installed, so repeated calls do no network work.
        if (Files.exists(jarPath)) return

        Files.createDirectories(libDir)
        val url = "https://maven.quiltmc.org/repository/release/org/quiltmc/quilt-loader/$loaderVersion/quilt-loader-$loaderVersion.jar"

        log("  [DL] Скачиваем quilt-loader-$loaderVersion.jar...")
        HttpEngine.downloadFile(url, jarPath)
    }

    fun findQuiltLoader(mcDir: Path, mcVersion: String): Path? {
        val quiltDir = mcDir.resolve("libraries/org/quiltmc/quilt-loader")
        if (!Files.isDirectory(quiltDir)) return null

        // Each version subfolder is mapped to its expected JAR name, and folders without that JAR
        // are dropped. The rest are sorted by folder name in reverse string order, so "0.29.2"
        // comes before "0.28.0".
        return Files.list(quiltDir).use { stream ->
            stream.filter { Files.isDirectory(it) }
                .map { it.resolve("quilt-loader-${it.fileName}.jar") }
                .filter { Files.exists(it) }
                .sorted(Comparator.comparing<Path, String> { it.parent.fileName.toString() }.reversed())
                .findFirst()
                .orElse(null)
        }
    }

    internal fun findQuiltProfileDir(mcDir: Path, mcVersion: String): Path? {
        val versionsDir = mcDir.resolve("versions")
        if (!Files.isDirectory(versionsDir)) return null

        return Files.list(versionsDir).use { stream ->
            stream.filter { it.fileName.toString().startsWith("quilt-loader-") }
                .filter { dir ->
                    val name = dir.fileName.toString()
                    // With mcVersion "1.20.1", a folder such as "quilt-loader-0.29.2-1.20.1"
                    // matches. If no folder matches, the result is null.
                    name.endsWith("-$mcVersion")
                }
                .findFirst()
                .orElse(null)
        }
    }

    /**
     * build defaults to 0 when an entry has no build field.
     */
    @Serializable
    private data class QuiltLoaderVersion(
        val version: String,
        val build: Int = 0,
    )
}
