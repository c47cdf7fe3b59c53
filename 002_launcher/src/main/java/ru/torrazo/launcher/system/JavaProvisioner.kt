/*
 * Makes sure a Java 21 runtime is available for the game and returns the path to its java binary.
 * It tries sources in this order: a JRE bundled with the Compose application, a system Java chosen
 * by JavaFinder, a runtime already unpacked under launcherDir/runtime, and finally a download. For
 * the download, azulArtifact picks a pinned archive for the platform, the transfer is retried, its
 * SHA-256 is checked through IntegrityVerifier, older runtime subdirectories are wiped, and the
 * archive is unpacked with powershell or tar. Each local candidate goes through findJavaRecursive,
 * which accepts a binary only when its release file passes pinnedReleaseMatches, and
 * JavaFinder.detectVersion must then report major version 21.
 */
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
import ru.torrazo.launcher.api.HttpEngine
import ru.torrazo.launcher.util.IntegrityVerifier

object JavaProvisioner {

    /**
     * One downloadable archive: the file name appended to the CDN base URL and the expected
     * SHA-256 hex digest handed to IntegrityVerifier.
     */
    data class JreArtifact(val file: String, val sha256: String, val packageUuid: String)

    private const val AZUL_CDN = "https://cdn.azul.com/zulu/bin"
    /**
     * Compared exactly with the release file's JAVA_VERSION after cutting everything from '+' on,
     * so "21.0.13.0.3+5" matches but "21.0.13" does not.
     */
    const val PINNED_JAVA_VERSION = "21.0.13.0.3"
    const val AZUL_BUILD = "zulu21.54.109-ca-jre21.0.13.0.3"
    private const val JDK_VERSION = 21

    /**
     * Each of these must appear in the release file's MODULES list, so a trimmed runtime that
     * lacks any one of them is rejected even when its version matches.
     */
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
     * ensureJava21(launcherDir, log, onProgress?).
     *
     * Логика:
     * 1. Если есть встроенная, системная или ранее скачанная Java 21 — вернуть путь.
     * 2. Иначе скачать Azul Zulu 21 с CDN с повторными попытками
     *    и проверкой SHA-256.
     * 3. Распаковать и вернуть путь к java.
     *
     * onProgress — колбэк прогресса загрузки (0.0..1.0), опционален.
     */
    suspend fun ensureJava21(
        launcherDir: Path,
        log: (String) -> Unit,
        onProgress: ((Float) -> Unit)? = null,
    ): String = withContext(Dispatchers.IO) {
        // Встроенная Java в дистрибутиве — без скачивания.
        bundledJava()?.let {
            log("  [Java] Встроенная Java 21 (без загрузки)")
            return@withContext it
        }

        // 1. Уже есть подходящая?
        JavaFinder.findBest()?.let {
            log("  [Java] Найдена системная Java ${it.version}: ${it.path}")
            return@withContext it.path
        }

        log("  [Java] Java 21 не найдена в системе")

        val platform = PlatformInfo.detect()
        val runtimeDir = launcherDir.resolve("runtime")

        // 2. Уже скачали раньше?
        findJavaRecursive(runtimeDir, platform)?.let { path ->
            val info = JavaFinder.detectVersion(path)
            // A runtime found on disk has already passed the release-file check, but its major
            // version is confirmed again by detection before reuse.
            if (info != null && info.version == JDK_VERSION) {
                log("  [Java] Используется ранее скачанная Java ${info.version}")
                return@withContext path
            }
        }

        // 3. Скачиваем Azul Zulu 21
        log("  [Java] Скачивание Java 21 (Azul Zulu)...")

        val artifact = azulArtifact(platform)
        val url = "$AZUL_CDN/${artifact.file}"
        // The extension must match the tool extract will run: a zip for Expand-Archive on Windows,
        // a gzip tarball for tar elsewhere.
        val ext = if (platform.os == ru.torrazo.launcher.model.OsType.WINDOWS) ".zip" else ".tar.gz"
        val temp = runtimeDir.resolve("jre-download$ext")

        java.nio.file.Files.createDirectories(runtimeDir)

        // 3a. Скачиваем с повторными попытками
        var lastError: Exception? = null
        var downloaded = false

        // Up to three attempts. It waits 2 s after the first failure and 4 s after the second, and
        // not at all after the third.
        for (attempt in 1..3) {
            try {
                HttpEngine.downloadFile(url, temp, onProgress = { bytesDone, bytesTotal ->
                    if (bytesTotal > 0) {
                        // Progress is reported only when the total size is known; for example, 50
                        // MB done of 100 MB gives 0.5 and pct 50.
                        val progress = bytesDone.toFloat() / bytesTotal
                        onProgress?.invoke(progress)
                        val pct = (progress * 100).toInt()
                        // A line is logged only at whole percentages divisible by 25. The MB
                        // figures use integer division, so 52.9 MB shows as 52.
                        if (pct % 25 == 0 && pct > 0) {
                            val mbDone = bytesDone / (1024 * 1024)
                            val mbTotal = bytesTotal / (1024 * 1024)
                            log("  [Java] Скачано: $mbDone / $mbTotal MB ($pct%)")
                        }
                    }
                })
                downloaded = true
                break
            } catch (e: Exception) {
                lastError = e
                log("  [Java] ⚠ Попытка $attempt/3 не удалась: ${e.message}")
                // A failed delete is swallowed so it cannot replace the download error recorded in
                // lastError.
                runCatching { java.nio.file.Files.deleteIfExists(temp) }
                if (attempt < 3) kotlinx.coroutines.delay(2000L * attempt)
            }
        }

        if (!downloaded) {
            throw IllegalStateException("Не удалось скачать Java после 3 попыток: ${lastError?.message}")
        }

        // 3b. Верификация хеша SHA-256. Промах = битый файл → удаляем и не распаковываем.
        try {
            // On a mismatch the archive is deleted, so the next run downloads it again instead of
            // unpacking bad data.
            IntegrityVerifier.verifySha256(temp, artifact.sha256)
        } catch (e: Exception) {
            java.nio.file.Files.deleteIfExists(temp)
            throw IllegalStateException("Проверка целостности Java не прошла — скачивание повреждено. Повторите попытку.")
        }
        log("  [Java] Контрольная сумма SHA-256 подтверждена ✓")

        val realSize = java.nio.file.Files.size(temp)
        // Any archive under 20,000,000 bytes is deleted and rejected.
        if (realSize < 20_000_000L) {
            java.nio.file.Files.deleteIfExists(temp)
            throw IllegalStateException("Скачанный файл повреждён ($realSize bytes). Проверьте интернет-соединение.")
        }

        log("  [Java] Распаковка...")

        // 3c. Очищаем старые каталоги распаковки, затем распаковываем
        runCatching {
            java.nio.file.Files.list(runtimeDir).use { ps ->
                ps.filter { java.nio.file.Files.isDirectory(it) }
                    .forEach { it.toFile().deleteRecursively() }
            }
        }

        // extract throws on a non-zero exit code; the archive is then left in place because the
        // delete below is skipped.
        extract(temp, runtimeDir, platform)
        java.nio.file.Files.deleteIfExists(temp)

        // 3d. Находим java для платформы и верифицируем
        val javaPath = findExtractedJava(runtimeDir, platform)
            ?: throw IllegalStateException("Java была скачана, но не удалось найти исполняемый файл в распакованном архиве.")

        // detectVersion may return null; that case falls through to the version error below.
        val verInfo = JavaFinder.detectVersion(javaPath)
        if (verInfo != null && verInfo.version == JDK_VERSION) {
            log("  [Java] ✓ Java ${verInfo.version} установлена: $javaPath")
            return@withContext javaPath
        }

        throw IllegalStateException(
            "Скачанная Java имеет версию ${verInfo?.version ?: "?"}, а нужна 21+. " +
            "Попробуйте удалить папку runtime/ и перезапустить."
        )
    }

    /** Maps the platform to the pinned Azul JRE package. */
    internal fun azulArtifact(platform: PlatformInfo): JreArtifact = when (platform.os) {
        // The when covers each OsType. Only macOS checks the architecture; Windows and Linux
        // always get the x64 archive.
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

    /**
     * Reads the file in 8 KB chunks into the digest and renders each byte as two lowercase hex
     * digits, giving 64 characters.
     */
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
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun extract(archive: Path, targetDir: Path, platform: PlatformInfo) {
        val archivePath = archive.toAbsolutePath().toString()
        val targetPath = targetDir.toAbsolutePath().toString()
        // Single quotes inside paths are doubled for PowerShell's quoted literal syntax, so
        // C:\it's becomes 'C:\it''s'.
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
        // Stderr is merged into stdout so one read drains all output. Reading before waitFor stops
        // the child from blocking on a full pipe.
        p.redirectErrorStream(true)
        val proc = p.start()
        val out = proc.inputStream.bufferedReader().readText()
        val code = proc.waitFor()
        if (code != 0) {
            error("Ошибка распаковки Java (код $code): $out")
        }
    }

    /** Looks for the JRE bundled with the Compose application; returns its java path only if it is Java 21. */
    private fun bundledJava(): String? {
        // A missing or blank property means no bundled resources directory, so no bundled Java is
        // offered.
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
            // The walk goes at most 8 levels below root. The release file is looked up two levels
            // above the binary, in the runtime home next to bin. Any read error makes that
            // candidate fail.
            Files.walk(root, 8).use { walk ->
                walk
                    .filter {
                        Files.isRegularFile(it) &&
                            it.fileName?.toString() == exe &&
                            it.parent?.fileName?.toString() == "bin" &&
                            runCatching {
                                val release = Files.readString(it.parent.parent.resolve("release"))
                                pinnedReleaseMatches(release, platform)
                            }.getOrDefault(false)
                    }
                    .findFirst()
                    .orElse(null)
            }
        } catch (_: Exception) {
            // Walk errors such as unreadable directories give null, which ensureJava21 treats as
            // "not found".
            null
        } ?: return null

        // Adds owner-execute to the binary before returning it. Errors are ignored, for example
        // when the file system lacks POSIX attributes or the file belongs to another user.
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
        // A release with JAVA_VERSION="21.0.13.0.3+7" yields "21.0.13.0.3" here. A missing key
        // returns false.
        val version = metadata["JAVA_VERSION"]?.substringBefore('+') ?: return false
        if (version != PINNED_JAVA_VERSION) return false
        val modules = metadata["MODULES"]?.split(Regex("\\s+"))?.toSet().orEmpty()
        if (!modules.containsAll(REQUIRED_GAME_MODULES)) return false
        // This flag is true only for macOS on ARM64. Every other platform, Linux
        // and Windows included, expects an amd64 runtime, matching the x64-only artifacts below.
        val macArm64 = platform.os == OsType.MACOS && platform.arch == ArchType.ARM64
        val expectedArch = if (macArm64) "aarch64" else "amd64"
        // Architecture aliases are normalized to two names. A missing or unknown OS_ARCH rejects
        // the runtime outright.
        val actualArch = when (metadata["OS_ARCH"]?.lowercase()) {
            "amd64", "x64", "x86_64" -> "amd64"
            "aarch64", "arm64" -> "aarch64"
            else -> return false
        }
        return actualArch == expectedArch
    }

    /**
     * Splits at the first '=' and trims both sides, then strips one pair of surrounding quotes.
     * Lines with no '=' or an empty key give null. For example, MODULES="java.base java.xml"
     * becomes ("MODULES", "java.base java.xml"); with duplicate keys, toMap keeps the last one.
     */
    private fun pinnedReleaseLine(line: String): Pair<String, String>? {
        val key = line.substringBefore('=', missingDelimiterValue = "").trim()
        if (key.isEmpty()) return null
        return key to line.substringAfter('=', missingDelimiterValue = "").trim().removeSurrounding("\"")
    }

}
