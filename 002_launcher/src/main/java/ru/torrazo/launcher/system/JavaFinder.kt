/*
 * Locates installed Java runtimes and picks one for the launcher. findAll scans vendor directories
 * for the detected OS, then JAVA_HOME, and runs each found bin/java with -version to read its
 * major version. It then drops duplicate paths and versions outside MIN_VERSION..MAX_VERSION, and
 * sorts the ideal version first, then by descending version. findBest takes from that order.
 * Missing directories, failed listings, and processes that hang or exit nonzero skip candidates
 * instead of throwing.
 */
package ru.torrazo.launcher.system

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.isDirectory
import kotlin.io.path.isExecutable
import ru.torrazo.launcher.model.OsType
import ru.torrazo.launcher.model.PlatformInfo

/**
 * Cross-platform Java detection.
 *
 * Находит системные JDK разных вендоров. Подходят версии с MIN_VERSION по MAX_VERSION.
 */
object JavaFinder {

    data class JavaInstallation(
        val path: String,
        val version: Int,
        val displayName: String
    ) {
        /**
         * Exact match only: with IDEAL_VERSION 21, a 22 or 23 install is supported but not ideal.
         */
        val isIdeal: Boolean get() = version == IDEAL_VERSION
    }

    const val MIN_VERSION = 21
    const val IDEAL_VERSION = 21
    const val MAX_VERSION = 23

    fun findBest(): JavaInstallation? {
        val all = findAll()
        // Returns an install of the ideal version if one exists, otherwise the highest supported
        // version, or null when nothing qualifies.
        return all.firstOrNull { it.isIdeal } ?: all.firstOrNull()
    }

    fun findAll(): List<JavaInstallation> {
        val candidates = mutableListOf<JavaInstallation>()
        val platform = PlatformInfo.detect()

        candidates.addAll(findSystemJdks(platform))

        // JAVA_HOME проверяется последним
        System.getenv("JAVA_HOME")?.let { javaHome ->
            javaExecutable(Path.of(javaHome))?.let {
                // JAVA_HOME is added after the scanned JDKs, so if its path duplicates a scanned
                // one, distinctBy keeps the earlier scanned entry.
                detectVersion(it)?.let { install -> candidates.add(install) }
            }
        }

        // Уникальные, подходящей версии. Сначала ideal (21), потом по убыванию версии.
        return candidates
            .distinctBy { it.path }
            .filter { isSupportedGameVersion(it.version) }
            .sortedWith(compareBy<JavaInstallation> { if (it.isIdeal) 0 else 1 }.thenByDescending { it.version })
    }

    /**
     * Each root's immediate subdirectories are treated as JDK homes, and only those with an
     * executable bin/java that reports a parseable version are returned.
     */
    private fun findSystemJdks(platform: PlatformInfo): List<JavaInstallation> {
        val roots = when (platform.os) {
            OsType.WINDOWS -> {
                // An unset LOCALAPPDATA becomes empty, and the isNotBlank checks below then leave
                // its entry out of the list.
                val programFiles = System.getenv("ProgramFiles") ?: "C:\\Program Files"
                val localAppData = System.getenv("LOCALAPPDATA") ?: ""
                val userHome = System.getProperty("user.home", "")
                listOfNotNull(
                    Path.of(programFiles, "Java"),
                    Path.of(programFiles, "Eclipse Adoptium"),
                    Path.of(programFiles, "Eclipse Foundation"),
                    Path.of(programFiles, "Temurin"),
                    Path.of(programFiles, "Microsoft"),
                    Path.of(programFiles, "Zulu"),
                    Path.of(programFiles, "BellSoft"),
                    Path.of(programFiles, "Amazon Corretto"),
                    Path.of(programFiles, "GraalVM"),
                    Path.of("C:\\Program Files (x86)\\Java"),
                    if (userHome.isNotBlank()) Path.of(userHome, "scoop", "apps", "temurin21-jdk", "current") else null,
                    if (localAppData.isNotBlank()) Path.of(localAppData, "Programs", "Eclipse Adoptium") else null,
                )
            }
            OsType.MACOS -> listOf(Path.of("/Library/Java/JavaVirtualMachines"))
            // If user.home is blank, the sdkman path becomes relative to the working directory.
            OsType.LINUX -> listOf(
                Path.of("/usr/lib/jvm"),
                Path.of("/usr/java"),
                Path.of("/opt/java"),
                Path.of("/opt/jdk"),
                Path.of(System.getProperty("user.home", ""), ".sdkman/candidates/java")
            )
        }

        val results = mutableListOf<JavaInstallation>()
        for (root in roots) {
            // Nonexistent roots are skipped before Files.list is called.
            if (!root.isDirectory()) continue
            // An exception while listing or visiting a root stops the remaining children of that
            // root, but results already added are kept.
            try {
                Files.list(root).use { stream ->
                    stream.forEach { child ->
                        if (!child.isDirectory()) return@forEach
                        // macOS bundles keep the JDK home under Contents/Home. If the child lacks
                        // it, the first subdirectory whose Contents/Home has bin/java is used.
                        // Otherwise direct is kept, and it then fails javaExecutable and is
                        // skipped.
                        val homeDir = if (platform.os == OsType.MACOS) {
                            val direct = child.resolve("Contents/Home")
                            if (javaExecutable(direct) != null) direct
                            else runCatching {
                                Files.list(child).use { s ->
                                    s.filter { it.isDirectory() }
                                        .map { it.resolve("Contents/Home") }
                                        .filter { javaExecutable(it) != null }
                                        .findFirst().orElse(direct)
                                }
                            }.getOrDefault(direct)
                        } else child

                        javaExecutable(homeDir)?.let { javaPath ->
                            detectVersion(javaPath)?.let { results.add(it) }
                        }
                    }
                }
            } catch (_: Exception) { }
        }
        return results
    }

    /**
     * isExecutable is false for a missing file, so absent binaries yield null rather than an
     * exception.
     */
    private fun javaExecutable(home: Path): String? {
        val platform = PlatformInfo.detect()
        val javaBin = if (platform.os == OsType.WINDOWS) "java.exe" else "java"
        val candidate = home.resolve("bin").resolve(javaBin)
        return if (candidate.isExecutable()) candidate.toString() else null
    }

    fun detectVersion(javaPath: String): JavaInstallation? {
        return try {
            val process = ProcessBuilder(javaPath, "-version")
                .redirectErrorStream(true)
                .start()
            // A process that hasn't exited within 5 seconds is killed and yields no installation.
            if (!process.waitFor(5, TimeUnit.SECONDS)) { process.destroyForcibly(); return null }
            if (process.exitValue() != 0) return null
            // stderr is merged into the stream read here because java -version prints its banner
            // to stderr.
            val output = process.inputStream.bufferedReader().readText()
            parseVersionOutput(javaPath, output)
        } catch (_: Exception) { null }
    }

    /**
     * Разбирает вывод `java -version`. Пример:
     *   openjdk version "21" 2023-10-17
     */
    internal fun parseVersionOutput(javaPath: String, output: String): JavaInstallation? {
        // Only the leading digits are captured. For example, openjdk version "21.0.2" gives 21,
        // while java version "1.8.0" gives 1, which the range filter rejects.
        val match = Regex("""(?:openjdk|java)\s+version\s+"(\d+)""").find(output) ?: return null
        val major = match.groupValues[1].toIntOrNull() ?: return null
        return JavaInstallation(javaPath, major, "Java $major — $javaPath")
    }

    internal fun isSupportedGameVersion(major: Int): Boolean {
        // The range is inclusive of both ends, so 21 through 23 pass and 24 fails.
        return major in MIN_VERSION until (MAX_VERSION + 1)
    }
}
