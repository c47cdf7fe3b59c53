/*
 * Installs Minecraft Forge for a launcher instance from a Forge installer JAR, and answers the
 * launcher's questions about the installed Forge profile. The main path is
 * extractProfileFromInstaller. It reads version.json and install_profile.json out of the JAR and
 * writes version.json to versions/<id>/<id>.json. It then fetches missing Maven libraries named in
 * both files, trying several repositories in turn, places the Forge JAR under libraries/, and
 * counts the processors listed in the install profile. resolveForgeVersion picks a build from the
 * Forge promotions feed, and findForgeProfile locates an already written profile directory by
 * name.
 */
package ru.torrazo.launcher.instance

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.torrazo.launcher.api.HttpEngine
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.util.AtomicIO
import ru.torrazo.launcher.util.SizeGuard
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile

/**
 * Загрузчик Minecraft Forge.
 *
 * Установка из installer JAR:
 * 1. Извлекает version.json и install_profile.json из JAR (они внутри ZIP)
 * 2. Сохраняет version.json как versions/{id}/{id}.json
 * 3. Скачивает недостающие библиотеки из version.json и install_profile.json
 * 4. Извлекает universal/client JAR в libraries/
 * 5. Сообщает о processors, если они указаны в install_profile.json
 */
object ForgeResolver : LoaderResolver {

    /**
     * Used only to decode the promotions feed into a generic JsonObject, with unknown keys
     * tolerated.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // Forge Maven endpoints
    private const val FORGE_PROMOTIONS = "https://files.minecraftforge.net/maven/net/minecraftforge/forge/promotions_slim.json"
    private const val FORGE_MAVEN      = "https://maven.minecraftforge.net/net/minecraftforge/forge"
    /**
     * Returned by getMainClass for every instance, whatever its Minecraft or Forge version.
     */
    private const val FORGE_MAIN_MODERN = "cpw.mods.bootstraplauncher.BootstrapLauncher"

    /**
     * Moves the whole installation onto the IO dispatcher, so callers may invoke it from any
     * coroutine context; the steps themselves are delegated to installOnIo.
     */
    override suspend fun install(
        instance: Instance,
        mcDir: Path,
        javaPath: String,
        log: (String) -> Unit
    ): Unit = withContext(Dispatchers.IO) {
        installOnIo(mcDir, instance, log, javaPath)
    }

    /**
     * Извлекает version.json из Forge installer JAR и обрабатывает install_profile.json.
     *
     * Содержимое Forge installer JAR:
     *   - install_profile.json  — метаданные + processors + libraries для установки
     *   - version.json          — финальный профиль Minecraft (аналог <id>.json ванильного)
     *   - *-universal.jar или *-client.jar
     *
     * Ошибки чтения JAR пробрасываются вызывающему коду.
     */
    suspend fun extractProfileFromInstaller(
        mcDir: Path,
        mcVersion: String,
        forgeVersion: String,
        installerJar: Path,
        javaPath: String,
        log: (String) -> Unit
    ) {
        // Used only for the Forge JAR location under libraries/. For 1.20.1 and 47.2.0 it gives
        // 1.20.1-47.2.0, whereas the profile id comes from version.json.
        val forgeId = "$mcVersion-$forgeVersion"

        // ── Читаем version.json и install_profile.json из JAR ─────────────────
        // JAR — это ZIP: version.json и install_profile.json лежат в корне.
        var versionJson: String? = null
        var installProfileRaw: String? = null

        try {
            // Each entry's declared size is checked against SizeGuard.MANIFEST_MAX_BYTES before
            // the entry is read into a String. Any failure here, including those size checks, is
            // logged with its own message and then replaced by one generic exception.
            ZipFile(installerJar.toFile()).use { zip ->
                zip.getEntry("version.json")?.let { e ->
                    if (e.size > SizeGuard.MANIFEST_MAX_BYTES) throw Exception("version.json in Forge JAR too large: ${e.size / 1024} KB")
                    versionJson = zip.getInputStream(e).bufferedReader().readText()
                }
                zip.getEntry("install_profile.json")?.let { e ->
                    if (e.size > SizeGuard.MANIFEST_MAX_BYTES) throw Exception("install_profile.json in Forge JAR too large: ${e.size / 1024} KB")
                    installProfileRaw = zip.getInputStream(e).bufferedReader().readText()
                }
            }
        } catch (e: Exception) {
            log("  [ERR] Cannot read installer JAR: ${e.message}")
            throw Exception("Failed to extract Forge profile from installer")
        }

        // install_profile.json is optional, but without version.json there is no profile to write,
        // so installation stops here.
        val resolvedVersionJson = versionJson ?: throw Exception("version.json not found in Forge installer JAR")

        // ── Извлекаем id из version.json ──────────────────────────────────────
        val idRegex = Regex(""""id"\s*:\s*"([^"]+)"""")
        // Takes the first "id" string anywhere in the text. If none is found, a name like
        // 1.20.1-forge-47.2.0 is built instead, and the same name replaces any id with characters
        // outside letters, digits and ._+- or with more than 80 characters.
        val versionId = idRegex.find(resolvedVersionJson)?.groupValues?.get(1)
            ?: "$mcVersion-forge-$forgeVersion"
        // safe filesystem name
        val safeId = versionId.takeIf { it.matches(Regex("[A-Za-z0-9._+-]{1,80}")) }
            ?: "$mcVersion-forge-$forgeVersion"

        // ── Сохраняем version.json ────────────────────────────────────────────
        val profileDir = mcDir.resolve("versions").resolve(safeId)
        // The directory and the file are both named by the checked id, giving the
        // versions/<id>/<id>.json layout that findForgeProfile looks for.
        Files.createDirectories(profileDir)
        AtomicIO.writeStringAtomic(profileDir.resolve("$safeId.json"), resolvedVersionJson)
        log("  [OK] Forge profile извлечён: $safeId")

        // ── Скачиваем библиотеки из version.json и install_profile.json ───────
        val libDir = mcDir.resolve("libraries")
        // Matches every "name" string in either file, not only library entries. Strings that
        // mavenToPath cannot turn into a path, or that have fewer than three colon-separated
        // parts, are dropped.
        val libraryNameRegex = Regex(""""name"\s*:\s*"([^"]+)"""")
        val libsToDownload = mutableListOf<Pair<String, String>>()

        // сначала имена из version.json, затем из install_profile.json
        val raw = listOfNotNull(resolvedVersionJson, installProfileRaw).joinToString("\n")

        libraryNameRegex.findAll(raw).forEach { mr ->
            val name = mr.groupValues[1]
            val libPath = VersionResolver.mavenToPath(name, libDir) ?: return@forEach
            // A name present in both files is queued twice. The existence check before downloading
            // skips the duplicate once the first copy has been fetched.
            if (!Files.exists(libPath)) {
                libsToDownload += Pair(name, "")
            }
        }

        if (libsToDownload.isNotEmpty()) {
            log("  [DL] Скачиваем ${libsToDownload.size} библиотек Forge...")
            var downloaded = 0
            // Example: org.ow2.asm:asm:9.5 gives group path org/ow2/asm and file asm-9.5.jar, so
            // each repository is asked for org/ow2/asm/asm/9.5/asm-9.5.jar. A fourth part such as
            // natives-linux becomes a classifier, giving asm-9.5-natives-linux.jar.
            libsToDownload.forEach { (name, _) ->
                // Формат Maven: group:artifact:version[:classifier]
                val mavenParts = name.split(":")
                if (mavenParts.size < 3) return@forEach
                val mGroup    = mavenParts[0].replace('.', '/')
                val mArtifact = mavenParts[1]
                val mVersion  = mavenParts[2]
                val mClassif  = mavenParts.getOrNull(3)
                val fileName  = if (mClassif != null) "$mArtifact-$mVersion-$mClassif.jar"
                               else "$mArtifact-$mVersion.jar"
                val dest      = VersionResolver.mavenToPath(name, libDir) ?: return@forEach
                if (Files.exists(dest)) return@forEach
                Files.createDirectories(dest.parent)
                // Forge Maven → Neoforge Maven → Mojang libraries → Central Maven
                val urls = listOf(
                    "https://maven.minecraftforge.net/",
                    "https://maven.neoforged.net/releases/",
                    "https://libraries.minecraft.net/",
                    "https://repo1.maven.org/maven2/"
                )
                var success = false
                // Repositories are tried in list order, and the loop stops at the first download
                // that completes. Any exception just moves on to the next repository, and a
                // library missing from all four is only left out of the downloaded count.
                for (baseUrl in urls) {
                    try {
                        val url = baseUrl + "$mGroup/$mArtifact/$mVersion/$fileName"
                        HttpEngine.downloadMavenVerified(url, dest)
                        success = true
                        break
                    } catch (e: Exception) {
                        // пробуем следующий
                    }
                }
                if (success) downloaded++
            }
            // Names skipped for a bad format or an already existing file still count in the total,
            // so the two numbers can differ without any failed download.
            log("  [OK] Скачано $downloaded/${libsToDownload.size} библиотек")
        }

        // ── Извлекаем universal JAR из installer ──────────────────────────────
        val forgeLibDir = libDir.resolve("net/minecraftforge/forge/$forgeId")
        Files.createDirectories(forgeLibDir)
        // Если в installer нет universal/client JAR, копируется сам installer.
        val forgeUniversal = forgeLibDir.resolve("forge-$forgeId.jar")
        // An existing Forge JAR is left untouched, so re-running the install does not extract it
        // again.
        if (!Files.exists(forgeUniversal)) {
            try {
                ZipFile(installerJar.toFile()).use { zip ->
                    val entry = zip.entries().asSequence().firstOrNull {
                        // The first entry in ZIP order whose name ends this way is copied; later
                        // matches are ignored.
                        it.name.endsWith("-universal.jar") || it.name.endsWith("-client.jar")
                    }
                    if (entry != null) {
                        zip.getInputStream(entry).use { input ->
                            Files.copy(input, forgeUniversal, StandardCopyOption.REPLACE_EXISTING)
                        }
                        log("  [OK] Forge universal JAR извлечён")
                    } else {
                        Files.copy(installerJar, forgeUniversal, StandardCopyOption.REPLACE_EXISTING)
                    }
                }
            } catch (e: Exception) {
                log("  [WARN] Cannot extract forge JAR: ${e.message}")
                // On any error while opening or copying from the installer, the installer file
                // itself becomes the Forge JAR, the same fallback as when no matching entry
                // exists.
                Files.copy(installerJar, forgeUniversal, StandardCopyOption.REPLACE_EXISTING)
            }
        }

        // ── Processors ────────────────────────────────────────────────────────
        installProfileRaw?.let { runProcessors(mcDir, it, javaPath, log) }
    }

    /**
     * Находит секцию processors в install_profile.json и сообщает их количество.
     */
    private fun runProcessors(
        mcDir: Path,
        installProfile: String,
        javaPath: String,
        log: (String) -> Unit
    ) {
        // The section is located by plain text search rather than JSON parsing, and every error is
        // caught and logged, so a malformed profile does not stop the install. Only a count is
        // logged; mcDir and javaPath are not used.
        try {
            // Парсим секцию "processors"
            val processorsStart = installProfile.indexOf("\"processors\"")
            if (processorsStart == -1) {
                log("  [INFO] No processors in install_profile.json")
                return
            }

            // Простой парсинг: найти массив processors и его содержимое
            val arrayStart = installProfile.indexOf('[', processorsStart)
            if (arrayStart == -1) return

            // Ищем конец массива
            var depth = 0
            var arrayEnd = -1
            // Scans from the opening bracket, tracking nesting. For "[ [a], [b] ]" depth goes 1,
            // 2, 1, 2, 1, 0, and arrayEnd lands just past the final bracket. If the brackets never
            // balance, arrayEnd stays -1 and the method returns without logging.
            for (i in arrayStart until installProfile.length) {
                when (installProfile[i]) {
                    '[' -> depth++
                    ']' -> { depth--; if (depth == 0) { arrayEnd = i + 1; break } }
                }
            }
            if (arrayEnd == -1) return

            val processorsBlock = installProfile.substring(arrayStart, arrayEnd)

            // Каждый processor содержит поле "jar"
            val jarRegex  = Regex(""""jar"\s*:\s*"([^"]+)"""")

            // Считаем processors по количеству полей "jar"
            val processorCount = jarRegex.findAll(processorsBlock).count()
            if (processorCount > 0) {
                log("  [INFO] Forge has $processorCount processors — running via installer re-invoke...")
            }

        } catch (e: Exception) {
            log("  [WARN] Processor execution skipped: ${e.message}")
        }
    }

    /**
     * Like install, this switches to the IO dispatcher and delegates to resolveLibrariesOnIo.
     */
    override suspend fun resolveLibraries(
        instance: Instance,
        mcDir: Path,
        log: (String) -> Unit
    ): List<Path> = withContext(Dispatchers.IO) {
        resolveLibrariesOnIo(instance, mcDir, log)
    }


    override fun getMainClass(instance: Instance) = FORGE_MAIN_MODERN

    /**
     * Gives null when no matching Forge profile has been written yet.
     */
    override fun getProfileDir(mcDir: Path, mcVersion: String) = findForgeProfile(mcDir, mcVersion)

    /**
     * Looks up keys such as 1.20.1-recommended and 1.20.1-latest in the feed's promos object. It
     * returns the recommended build if present, else the latest, else null. Network and parse
     * errors are logged and also give null.
     */
    suspend fun resolveForgeVersion(mcVersion: String, log: (String) -> Unit): String? {
        return try {
            val raw = HttpEngine.client.get(FORGE_PROMOTIONS).bodyAsText()
            val root = json.decodeFromString<JsonObject>(raw)
            val promos = root["promos"]?.jsonObject
            val recommended = promos?.get("$mcVersion-recommended")?.jsonPrimitive?.content
            val latest      = promos?.get("$mcVersion-latest")?.jsonPrimitive?.content
            recommended ?: latest
        } catch (e: Exception) {
            log("  [WARN] Failed to fetch Forge versions: ${e.message}")
            null
        }
    }

    /**
     * Accepts a directory whose name contains forge or Forge and the exact Minecraft version,
     * rejects names containing neoforge, and requires <name>.json inside. The version must not
     * touch a digit or dot on either side, so 1.20 matches 1.20-forge-46.0.1 but not
     * 1.20.1-forge-47.2.0. With several matches, the first in listing order wins.
     */
    fun findForgeProfile(mcDir: Path, mcVersion: String): Path? {
        val versionsDir = mcDir.resolve("versions")
        if (!Files.isDirectory(versionsDir)) return null
        // Files.list keeps a directory handle open, so the stream is closed through use.
        return Files.list(versionsDir).use { dirs ->
            dirs.filter { path ->
                val name = path.fileName.toString()
                (name.contains("forge") || name.contains("Forge")) &&
                name.contains(Regex("(^|[^0-9.])" + Regex.escape(mcVersion) + "($|[^0-9.])")) && !name.contains("neoforge")
            }.filter { path ->
                Files.exists(path.resolve("${path.fileName}.json"))
            }.findFirst().orElse(null)
        }
    }

    /**
     * Both argument hooks return the LoaderResolver defaults unchanged.
     */
    override fun getExtraJvmArgs(instance: Instance, mcDir: Path): List<String> {
        return super.getExtraJvmArgs(instance, mcDir)
    }

    override fun getExtraGameArgs(instance: Instance): List<String> {
        return super.getExtraGameArgs(instance)
    }
}
