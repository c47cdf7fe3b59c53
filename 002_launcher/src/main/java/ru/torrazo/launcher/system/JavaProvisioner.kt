package ru.torrazo.launcher.system

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.torrazo.launcher.model.ArchType
import ru.torrazo.launcher.model.OsType
import ru.torrazo.launcher.model.PlatformInfo

object JavaProvisioner {

    data class JreArtifact(val file: String, val sha256: String, val packageUuid: String)

    private const val AZUL_CDN = "https://cdn.azul.com/zulu/bin"
    const val PINNED_JAVA_VERSION = "21.0.13.0.3"
    const val AZUL_BUILD = "zulu21.54.109-ca-jre21.0.13.0.3"
    private const val JDK_VERSION = 21

    internal val REQUIRED_GAME_MODULES: Set<String> = setOf(
        "java.base",
        "java.desktop",
        "java.instrument",
        "java.logging",
        "java.management",
        "java.naming",
        "java.net.http",
        "java.sql",
        "java.xml",
        "jdk.crypto.ec",
        "jdk.management",
        "jdk.unsupported",
    )

    /**
     * Ensures a Java 21 runtime is available for running the game.
     * Priority: 1) bundled JRE, 2) previously extracted pinned JRE, 3) system Java 21, 4) download from CDN.
     * Returns path to java executable.
     */
    suspend fun ensureJava21(
        launcherDir: Path,
        log: (String) -> Unit,
        onProgress: ((Float) -> Unit)? = null,
    ): String = withContext(Dispatchers.IO) {
        val p = PlatformInfo.detect()

        // 1. Check Compose bundled JRE
        bundledJava()?.let {
            log("Системная Java 21: встроенная")
            return@withContext it
        }

        // 2. Reuse the launcher-managed pinned JRE before searching system Java.
        val runtimeParent = launcherDir.resolve("runtime")
        findExtractedJava(runtimeParent, p)?.let {
            log("Системная Java 21: встроенная")
            return@withContext it
        }

        // 3. Check system Java
        val systemJava = JavaFinder.detectSystemJava()
        // Only an exact major version of 21 is accepted. Unlike the bundled and extracted checks,
        // this does not verify the pinned build or the modules.
        if (systemJava != null && systemJava.version == JDK_VERSION) {
            log("Системная Java 21: ${systemJava.version}")
            return@withContext systemJava.path
        }

        // 4. Download from CDN
        val javaDir = launcherDir.resolve("java")
        // Any earlier partial download or fallback tree is wiped first, so stale files cannot be
        // picked up.
        if (Files.isDirectory(javaDir)) javaDir.toFile().deleteRecursively()
        Files.createDirectories(javaDir)
        Files.createDirectories(runtimeParent)

        // 4a. Compute artifact name based on platform
        val artifact = azulArtifact(p)
        val downloadUrl = "$AZUL_CDN/${artifact.packageUuid}/${artifact.file}"
        log("Скачиваю Java 21: ${artifact.file}")

        // The temp file sits inside javaDir, which was recreated just above, and the finally block
        // always deletes it, whether the download, checksum or extraction succeeds or fails.
        val archive = Files.createTempFile(javaDir, "jre", "tmp")
        try {
            HttpDownloader.downloadWithSpeed(
                url = downloadUrl,
                target = archive,
                log = log,
                onProgress = onProgress,
            )
            val actualSha256 = sha256Hex(archive)
            // Compared case-insensitively because sha256Hex emits lowercase hex while the pinned
            // value is only trusted as hex text. A mismatch throws before anything is extracted.
            if (!actualSha256.equals(artifact.sha256, ignoreCase = true)) {
                error("Контрольная сумма Java не совпадает: ожидалось ${artifact.sha256}, получено $actualSha256")
            }
            log("Распаковываю Java...")
            extract(archive = archive, targetDir = runtimeParent, platform = p)
            log("Java 21 готова")

            // The archive's top-level folder name is not fixed, so the extracted tree is searched
            // rather than resolved by name.
            findExtractedJava(runtimeParent, p)?.let { return@withContext it }

            // If nothing under runtime passes the release check, the same archive is unpacked once
            // more into an emptied java/jre and searched there. If that also fails, the error
            // below is thrown.
            val fallbackDir = javaDir.resolve("jre")
            fallbackDir.toFile().deleteRecursively()
            Files.createDirectories(fallbackDir)
            extract(archive = archive, targetDir = fallbackDir, platform = p)
            findExtractedJava(fallbackDir, p)?.let { return@withContext it }

            throw IllegalStateException("JRE не найдена после распаковки")
        } finally {
            Files.deleteIfExists(archive)
        }
    }

    /** Maps the platform to the pinned Azul JRE package. */
    internal fun azulArtifact(platform: PlatformInfo): JreArtifact = when (platform.os) {
        OsType.WINDOWS -> JreArtifact(
            "$AZUL_BUILD-win_x64.zip",
            "3a01d4e2eaab87bee5fdccae051fc3dc2c4dd655c04b942aa8ff7a74aab314c4",
            "c7f161bd-655a-4753-97e4-e1b34a760f17",
        )
        OsType.MACOS -> if (platform.arch == ArchType.ARM64) {
            JreArtifact(
                "$AZUL_BUILD-macosx_aarch64.tar.gz",
                "869df104c9c36a323475483ad69fd91c58a039814e114ced9340123d48f8d314",
                "79e8f256-2601-4bf6-a964-53b619d81372",
            )
        } else {
            JreArtifact(
                "$AZUL_BUILD-macosx_x64.tar.gz",
                "f7e28bc4999b62365151599f43835142c3fbefdded634dac8b7e8d487b58273e",
                "856e6cff-2079-41f6-889c-ae5f096f94bb",
            )
        }
        OsType.LINUX -> JreArtifact(
            "$AZUL_BUILD-linux_x64.tar.gz",
            "250b9d7cdce91f88455fc3528aae4f46b4a516ed74676bbf51448eacc591e601",
            "9a4992bb-7652-4303-8ce6-26e6849b1ead",
        )
    }

    private fun sha256Hex(file: Path): String {
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(file).use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun extract(archive: Path, targetDir: Path, platform: PlatformInfo) {
        val archivePath = archive.toAbsolutePath().toString()
        val targetPath = targetDir.toAbsolutePath().toString()
        val p = when (platform.os) {
            OsType.WINDOWS -> ProcessBuilder(
                "powershell",
                "-Command",
                "Expand-Archive -Path '${archivePath.replace("'", "''")}'" +
                    " -DestinationPath '${targetPath.replace("'", "''")}'" +
                    " -Force",
            )
            else -> ProcessBuilder("tar", "xzf", archivePath, "-C", targetPath)
        }
        p.redirectErrorStream(true)
        val proc = p.start()
        // Output is drained before waitFor so a full pipe cannot block the child process. Stderr
        // is merged in, so the message carries both streams.
        val out = proc.inputStream.bufferedReader().readText()
        val code = proc.waitFor()
        if (code != 0) {
            error("Ошибка распаковки Java (код $code): $out")
        }
    }

    /** Looks for the JRE bundled with the Compose application; returns its java path only if it is Java 21. */
    private fun bundledJava(): String? {
        // The property is unset when not running as a packaged Compose app, and a blank value is
        // treated the same way.
        val dir = System.getProperty("compose.application.resources.dir")?.takeIf { it.isNotBlank() } ?: return null
        val javaRoot = Path.of(dir).resolve("jre")
        val found = findJavaRecursive(javaRoot, PlatformInfo.detect()) ?: return null
        val version = JavaFinder.detectVersion(found)
        return found.takeIf { version?.version == JDK_VERSION }
    }

    private fun findExtractedJava(runtimeParent: Path, platform: PlatformInfo): String? =
        findJavaRecursive(runtimeParent, platform)

    private fun findJavaRecursive(root: Path, platform: PlatformInfo): String? {
        val isWindows = platform.os == OsType.WINDOWS
        if (!Files.isDirectory(root)) return null
        val exe = if (isWindows) "java.exe" else "java"

        // Accept only a java executable inside a bin dir whose release file matches the pinned JRE.
        val found = try {
            // A depth of 8 allows for a wrapper folder plus the deeper macOS bundle layout
            // (<dir>/Contents/Home/bin/java). The stream is closed by use.
            Files.walk(root, 8).use { walk ->
                walk
                    .filter {
                        Files.isRegularFile(it) &&
                            it.fileName?.toString() == exe &&
                            it.parent?.fileName?.toString() == "bin" &&
                            runCatching {
                                // A release file is expected two levels above the executable
                                // (<home>/bin/java). Read or parse failures count as a non-match,
                                // so one broken install never aborts the walk.
                                val release = Files.readString(it.parent.parent.resolve("release"))
                                pinnedReleaseMatches(release, platform)
                            }.getOrDefault(false)
                    }
                    .findFirst()
                    .orElse(null)
            }
        } catch (_: Exception) {
            null
        } ?: return null

        // Archives unpacked by tar can lose the execute bit on some systems. Setting it is best
        // effort, and the path is returned even if this fails.
        if (!isWindows) {
            runCatching {
                val perms = Files.getPosixFilePermissions(found).toMutableSet()
                perms.add(PosixFilePermission.OWNER_EXECUTE)
                Files.setPosixFilePermissions(found, perms)
            }
        }
        return found.toString()
    }

    internal fun pinnedReleaseMatches(release: String, platform: PlatformInfo): Boolean {
        val metadata = release
            .lineSequence()
            .mapNotNull { line -> pinnedReleaseLine(line) }
            .toMap()
        val version = metadata["JAVA_VERSION"]?.substringBefore('+') ?: return false
        // Only the part before '+' is compared, so a release value of "21.0.13.0.3+11" matches the
        // pinned version "21.0.13.0.3".
        if (version != PINNED_JAVA_VERSION) return false
        // A missing MODULES line yields an empty set, which fails the check unless the required
        // set were empty.
        val modules = metadata["MODULES"]?.split(Regex("\\s+"))?.toSet().orEmpty()
        if (!modules.containsAll(REQUIRED_GAME_MODULES)) return false
        // Despite its name, this flag is true only for macOS on ARM64. Every other platform, Linux
        // and Windows included, expects an amd64 runtime, matching the x64-only artifacts below.
        val androidMac = platform.os == OsType.MACOS && platform.arch == ArchType.ARM64
        val expectedArch = if (androidMac) "aarch64" else "amd64"
        // A missing or unknown OS_ARCH rejects the runtime outright instead of defaulting to
        // either architecture.
        val actualArch = when (metadata["OS_ARCH"]?.lowercase()) {
            "amd64", "x64", "x86_64" -> "amd64"
            "aarch64", "arm64" -> "aarch64"
            else -> return false
        }
        return actualArch == expectedArch
    }

    private fun pinnedReleaseLine(line: String): Pair<String, String>? {
        // Lines with no '=' or a blank key are dropped. Only the first '=' splits, so values may
        // contain '='. Quotes are stripped, so JAVA_VERSION="21.0.13.0.3" yields 21.0.13.0.3.
        val key = line.substringBefore('=', missingDelimiterValue = "").trim()
        if (key.isEmpty()) return null
        return key to line.substringAfter('=', missingDelimiterValue = "").trim().removeSurrounding("\"")
    }

}
