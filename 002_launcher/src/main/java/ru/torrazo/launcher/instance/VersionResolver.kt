/*
 * Locates, checks and downloads what an instance needs on disk: client jar, loader, libraries,
 * natives and assets. The suspend entry points each run a matching Io function on Dispatchers.IO.
 * Library resolution scans version JSON as plain text with regular expressions and index searches
 * rather than a JSON parser. It maps each Maven coordinate to a path under the libraries directory
 * and fetches missing or unreadable jars, first from a URL found in the JSON, then from the fixed
 * repository list tried in order. Every call works only on files under the mcDir it receives.
 */
package ru.torrazo.launcher.instance

import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import java.util.regex.Pattern

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.torrazo.launcher.api.HttpEngine
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.model.PlatformInfo

object VersionResolver {

    private val MOJANG_MANIFEST = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json"

    // Maven-репозитории в порядке перебора
    private val MAVEN_REPOS = listOf(
        "https://libraries.minecraft.net/",
        "https://maven.fabricmc.net/",
        "https://maven.quiltmc.org/repository/release/",
        "https://maven.neoforged.net/releases/",
        "https://maven.minecraftforge.net/",
        "https://repo1.maven.org/maven2/"
    )

    /**
     * Suspends the caller while ensureClientJarIo runs on the IO dispatcher. Note that the callee
     * takes mcDir before instance.
     */
    suspend fun ensureClientJar(
        instance: Instance,
        mcDir: Path,
        log: (String) -> Unit
    ): Path = withContext(Dispatchers.IO) { ensureClientJarIo(mcDir, instance, log) }

    /** Проверяет, открывается ли файл как ZIP/JAR. Битый файл → false. */
    internal fun isReadableZip(path: Path): Boolean {
        // Opening a ZipFile reads the archive's central directory, so a truncated, non-zip or
        // missing file throws and yields false. The handle is closed at once, because only
        // openability is tested.
        return try {
            java.util.zip.ZipFile(path.toFile()).close()
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Runs ensureFabricLoaderIo on the IO dispatcher, passing the java executable path through
     * unchanged.
     */
    suspend fun ensureFabricLoader(
        instance: Instance,
        mcDir: Path,
        javaPath: String,
        log: (String) -> Unit
    ): Unit = withContext(Dispatchers.IO) { ensureFabricLoaderIo(mcDir, instance, log, javaPath) }

    /**
     * Runs resolveLibrariesIo on the IO dispatcher and returns its list of library paths.
     */
    suspend fun resolveLibraries(
        instance: Instance,
        mcDir: Path,
        log: (String) -> Unit
    ): List<Path> = withContext(Dispatchers.IO) { resolveLibrariesIo(mcDir, instance, log) }

    /**
     * Same as resolveLibraries, but also hands profileDirProvider unchanged to
     * resolveLibrariesWithProfileIo.
     */
    suspend fun resolveLibrariesWithProfile(
        instance: Instance,
        mcDir: Path,
        log: (String) -> Unit,
        profileDirProvider: (Path) -> Path?
    ): List<Path> = withContext(Dispatchers.IO) { resolveLibrariesWithProfileIo(mcDir, instance, log, profileDirProvider) }

    /**
     * Runs ensureNativesIo on the IO dispatcher.
     */
    suspend fun ensureNatives(
        instance: Instance,
        mcDir: Path,
        log: (String) -> Unit
    ): Unit = withContext(Dispatchers.IO) { ensureNativesIo(mcDir, instance, log) }

    /**
     * Runs ensureAssetsIo on the IO dispatcher.
     */
    suspend fun ensureAssets(
        instance: Instance,
        mcDir: Path,
        log: (String) -> Unit
    ): Unit = withContext(Dispatchers.IO) { ensureAssetsIo(mcDir, instance, log) }

    /** Определяет asset index ID из vanilla версионного JSON (не Fabric профиля). */
    fun getAssetIndex(mcDir: Path, mcVersion: String): String {
        // Сначала пробуем классический версионный JSON из Mojang
        val vanillaJson = mcDir.resolve("versions").resolve(mcVersion).resolve("$mcVersion.json")
        // Reads only versions/<mcVersion>/<mcVersion>.json. A read error or a missing id is
        // swallowed, and control falls through to the fixed default.
        if (Files.exists(vanillaJson)) {
            try {
                val json = Files.readString(vanillaJson)
                extractAssetId(json)?.let { return it }
            } catch (_: Exception) {}
        }
        // Returned when the file is absent, unreadable or has no assetIndex id.
        return "17"
    }

    // --- Внутренние helpers ---

    internal suspend fun addLibsFromJson(json: String, libDir: Path, libMap: LinkedHashMap<String, Path>, onLog: (String) -> Unit) {
        // Matches every "name" string anywhere in the JSON, not only inside library entries.
        // Values without at least group:artifact:version are dropped further down.
        val p = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]+)\"")
        val m = p.matcher(json)
        // Определяем нужный native classifier для текущей ОС
        val wantedNative = PlatformInfo.detect().nativeClassifier
        // libMap is keyed without the version. A later entry with the same key replaces the
        // earlier path but keeps that key's original insertion position in the LinkedHashMap.
        while (m.find()) {
            val coord = m.group(1)
            val parts = coord.split(":")
            // Needs at least group, artifact and version; any fifth part is ignored here and in
            // mavenToPath.
            if (parts.size < 3) continue
            // Example: "org.lwjgl:lwjgl:3.3.1:natives-linux" gives classifier "natives-linux".
            // That entry is kept only if it equals the platform's nativeClassifier.
            val classifier = parts.getOrNull(3)
            // Пропускаем native-библиотеки, не подходящие для текущей ОС
            if (classifier != null && classifier.startsWith("natives") && classifier != wantedNative) continue
            // Ключ дедупликации включает classifier
            val key = if (parts.size >= 4) "${parts[0]}:${parts[1]}:${parts[3]}" else "${parts[0]}:${parts[1]}"

            // The target path is the same whether the jar already exists or is about to be
            // downloaded.
            val jarPath = mavenToPath(coord, libDir) ?: continue
            // Обнаруживаем и удаляем битые файлы библиотек
            if (Files.exists(jarPath) && !isReadableZip(jarPath)) {
                // A file that fails isReadableZip is deleted so the existence check below treats
                // it as missing.
                onLog("  [WARN] Битая библиотека ${jarPath.fileName} — перекачиваю")
                // A failed delete is ignored. The download that follows then overwrites or fails
                // on the existing file.
                runCatching { Files.delete(jarPath) }
            }
            // Reached for jars that never existed and for ones just deleted as unreadable.
            if (!Files.exists(jarPath)) {
                // A URL found in the JSON takes priority over guessing a repository path.
                val artifact = findLibraryArtifact(json, coord)
                if (artifact != null) {
                    try {
                        Files.createDirectories(jarPath.parent)
                        // The sha1 may be null when the block carries none. How that case is
                        // handled is up to HttpEngine.
                        HttpEngine.downloadFileVerified(artifact.first, jarPath, artifact.second)
                    } catch (e: Exception) { continue }
                    // Re-checks the file, so only a jar that actually landed on disk is recorded.
                    if (Files.exists(jarPath)) libMap[key] = jarPath
                    continue
                }
                // Fallback: скачиваем по Maven-координатам
                val group = parts[0].replace('.', '/')
                // Rebuilds the standard Maven layout. Example: "net.fabricmc:fabric-loader:0.15.0"
                // becomes net/fabricmc/fabric-loader/0.15.0/fabric-loader-0.15.0.jar after the
                // repository base URL.
                val artifactName = parts[1]; val version = parts[2]
                val jarName = if (classifier != null) "$artifactName-$version-$classifier.jar"
                              else "$artifactName-$version.jar"
                var downloaded = false
                // Tries the repositories in list order and stops at the first download that does
                // not throw.
                for (repo in MAVEN_REPOS) {
                    try {
                        Files.createDirectories(jarPath.parent)
                        HttpEngine.downloadMavenVerified("$repo$group/$artifactName/$version/$jarName", jarPath)
                        downloaded = true; break
                    } catch (_: Exception) { /* пробуем следующий */ }
                }
                // If every repository failed, the coordinate is left out of libMap.
                if (!downloaded) continue
            }
            // Reached both for jars already present and readable and for successful repository
            // downloads.
            if (Files.exists(jarPath)) libMap[key] = jarPath
        }
    }

    /**
     * Returns a loader jar path only when a loader profile exists for mcVersion and at least one
     * loader jar is installed. Otherwise it returns null.
     */
    fun findFabricLoader(mcDir: Path, mcVersion: String): Path? {
        val versionsDir = mcDir.resolve("versions")
        if (!Files.isDirectory(versionsDir)) return null

        // Fabric profile считается реально установленным только при наличии
        // профильного json Fabric. Один jar в libraries недостаточен.
        val hasProfile = Files.list(versionsDir).use { dirs ->
            dirs.filter { it.fileName.toString().startsWith("fabric-loader-") }
                .filter { it.fileName.toString().endsWith("-$mcVersion") }
                .anyMatch { Files.exists(it.resolve("${it.fileName}.json")) }
        }
        // A directory named like a profile but without its <dirname>.json does not count.
        if (!hasProfile) return null

        // The jar is looked up across all installed loader versions, independent of which profile
        // directory matched above.
        val loaderDir = mcDir.resolve("libraries/net/fabricmc/fabric-loader")
        if (!Files.isDirectory(loaderDir)) return null

        // Берём последнюю по сортировке версию с подходящим jar
        return Files.list(loaderDir).use { versions ->
            val comp = Comparator.comparing<Path, String> { it.parent.fileName.toString() }
            // Keeps version directories that contain fabric-loader-<version>.jar. It sorts them by
            // plain string order of the version directory name and keeps the last. Example:
            // "0.15.11" and "0.16.0" yield the 0.16.0 jar.
            versions.filter { Files.isDirectory(it) }
                .map { it.resolve("fabric-loader-${it.fileName}.jar") }
                .filter { Files.exists(it) }
                .sorted { a, b -> compareVersions(a, b, comp) }
                .reduce { _, b -> b }
                .orElse(null)
        }
    }

    /** Простая лексикографическая проверка версий Fabric: сравниваем по номеру папки. */
    private fun compareVersions(a: Path, b: Path, comp: Comparator<Path>): Int = comp.compare(a, b)

    /**
     * Возвращает Fabric profile-папку из versions/ для mcVersion, если она есть.
     */
    internal fun findFabricProfileDir(mcDir: Path, mcVersion: String): Path? {
        // Matches directories named fabric-loader-*-<mcVersion>, without checking for a profile
        // json.
        val versionsDir = mcDir.resolve("versions")
        if (!Files.isDirectory(versionsDir)) return null
        // Returns the first match in directory-listing order, or null when none match.
        return Files.list(versionsDir).use { dirs ->
            dirs.filter { it.fileName.toString().startsWith("fabric-loader-") }
                .filter { it.fileName.toString().endsWith("-$mcVersion") }
                .findFirst()
                .orElse(null)
        }
    }

    // --- URL extraction helpers ---

    /** Найти URL версионного JSON для конкретной версии в манифесте Mojang. */
    internal fun findVersionUrl(manifest: String, version: String): String? {
        // Accepts the id written with or without a space after the colon. Other spacing is not
        // found.
        val marker = "\"id\": \"$version\""
        val marker2 = "\"id\":\"$version\""
        var idx = manifest.indexOf(marker)
        if (idx == -1) idx = manifest.indexOf(marker2)
        if (idx == -1) return null
        // Takes the first "url" key after the id. This assumes the entry's url follows its id in
        // the text.
        val urlIdx = manifest.indexOf("\"url\"", idx)
        if (urlIdx == -1) return null
        // Only an https URL is accepted; anything else gives null.
        val p = Pattern.compile("\"url\"\\s*:\\s*\"(https://[^\"]+)\"")
        val m = p.matcher(manifest.substring(urlIdx))
        return if (m.find()) m.group(1) else null
    }

    /** Извлечь URL артефакта client.jar из версионного JSON Mojang. */
    internal fun extractClientUrl(versionJson: String): String? =
        extractClientArtifact(versionJson)?.first

    /** Извлечь URL и sha1 артефакта client.jar из версионного JSON Mojang. */
    internal fun extractClientArtifact(versionJson: String): Pair<String, String?>? {
        // The client block is searched only after the first "downloads" key.
        val dlIdx = versionJson.indexOf("\"downloads\"")
        if (dlIdx == -1) return null
        val p = Pattern.compile("\"client\"\\s*:\\s*\\{")
        val cm = p.matcher(versionJson.substring(dlIdx))
        if (!cm.find()) return null
        val clientStart = dlIdx + cm.start()
        // Берём до 500 символов начиная с "client": {
        val blockEnd = minOf(clientStart + 500, versionJson.length)
        val block = versionJson.substring(clientStart, blockEnd)
        // The URL must end in .jar.
        val urlPattern = Pattern.compile("\"url\"\\s*:\\s*\"(https://[^\"]+\\.jar)\"")
        val um = urlPattern.matcher(block)
        if (um.find()) {
            val url = um.group(1)
            // Извлекаем sha1 из того же блока
            val sha1Pattern = Pattern.compile("\"sha1\"\\s*:\\s*\"([a-f0-9]{40})\"")
            val sm = sha1Pattern.matcher(block)
            val sha1 = if (sm.find()) sm.group(1) else null
            return url to sha1
        }
        return null
    }

    /** Извлечь ID ассет-индекса из версионного JSON Mojang. */
    internal fun extractAssetId(versionJson: String): String? {
        // Ищем "assetIndex": { ... "id": "..."
        val aiIdx = versionJson.indexOf("\"assetIndex\"")
        if (aiIdx == -1) return null
        // Takes the first "id" key after "assetIndex", relying on it belonging to that object.
        val idIdx = versionJson.indexOf("\"id\"", aiIdx)
        return extractQuotedValue(versionJson, idIdx)
    }

    /** Извлечь URL ассет-индекса из версионного JSON Mojang. */
    internal fun extractAssetIndexUrl(versionJson: String): String? {
        // Ищем "assetIndex": { ... "url": "..."
        val aiIdx = versionJson.indexOf("\"assetIndex\"")
        if (aiIdx == -1) return null
        // Same approach as extractAssetId, using the first "url" key after "assetIndex".
        val urlIdx = versionJson.indexOf("\"url\"", aiIdx)
        return extractQuotedValue(versionJson, urlIdx)
    }

    /** Извлечь значение между кавычками: "key": "value" -> value */
    private fun extractQuotedValue(json: String, keyIdx: Int): String? {
        // Example: for "id": "17" with keyIdx at the key, the colon is found, then the next two
        // quotes, giving 17. Escaped quotes are not handled.
        if (keyIdx == -1) return null
        val colonIdx = json.indexOf(':', keyIdx)
        if (colonIdx == -1) return null
        // Skips the key's own closing quote by starting after the colon.
        val startQuote = json.indexOf('"', colonIdx + 1)
        if (startQuote == -1) return null
        val endQuote = json.indexOf('"', startQuote + 1)
        if (endQuote == -1) return null
        return json.substring(startQuote + 1, endQuote)
    }

    /** Найти URL артефакта library по Maven-координатам в версионном JSON. */
    private fun findLibraryUrl(json: String, coord: String): String? =
        findLibraryArtifact(json, coord)?.first

    /** Найти URL и sha1 артефакта library по Maven-координатам в версионном JSON. */
    private fun findLibraryArtifact(json: String, coord: String): Pair<String, String?>? {
        // Uses the same coordinate split and jar naming as mavenToPath, so the URL's file name
        // matches the local file.
        val parts = coord.split(":")
        if (parts.size < 3) return null
        val artifact = parts[1]
        val version = parts[2]
        val classifier = if (parts.size >= 4) parts[3] else null
        val expectedJarName = if (classifier != null) "$artifact-$version-$classifier.jar"
                              else "$artifact-$version.jar"

        // Ищем "name": "coord" — закрывающая кавычка исключает prefix-коллизии
        // Pattern.quote keeps dots in the coordinate literal, and the closing quote stops "a:b:1"
        // from matching "a:b:1.1".
        val nameEntry = "\"name\"\\s*:\\s*\"${Pattern.quote(coord)}\""
        val nm = Pattern.compile(nameEntry).matcher(json)
        // Only the first matching name entry is used.
        if (!nm.find()) return null
        val pos = nm.start()

        // Идём назад от pos к открывающей скобке { блока, учитывая парность фигурных скобок
        var braceStart = -1
        var depth = 0
        // Walks left from the name match. Each } raises depth and each { lowers it, so the first {
        // met at depth zero opens the enclosing library object.
        for (i in pos downTo 0) {
            if (json[i] == '}') depth++
            else if (json[i] == '{') { if (depth == 0) { braceStart = i; break }; depth-- }
        }
        // Null when the name is not inside any object.
        if (braceStart == -1) return null

        // Находим конец блока
        depth = 0
        var braceEnd = -1
        // Walks right from that { until the matching }, giving the whole library object including
        // nested downloads.
        for (i in braceStart until json.length) {
            if (json[i] == '{') depth++
            else if (json[i] == '}') { depth--; if (depth == 0) { braceEnd = i + 1; break } }
        }
        if (braceEnd == -1) return null

        // Braces inside string values are counted too, because the scan ignores quoting.
        val block = json.substring(braceStart, braceEnd)

        // Сначала ищем URL с ожидаемым именем файла
        val urlMatcher = Pattern.compile("\"url\"\\s*:\\s*\"(https://[^\"]+/${Pattern.quote(expectedJarName)})\"").matcher(block)
        // A URL whose path ends in the exact expected jar name wins, which picks the right
        // classifier jar when several are listed.
        if (urlMatcher.find()) {
            val url = urlMatcher.group(1)
            val sha1 = extractSha1FromBlock(block)
            return url to sha1
        }

        // Fallback: находим artifact: { в downloads — только если classifier не запрошен
        if (classifier == null) {
            val artifactPos = block.indexOf("\"artifact\"")
            if (artifactPos >= 0) {
                // Uses the first { after "artifact" and brace-matches to its end, so the url and
                // sha1 come from the artifact object and not from classifier siblings.
                val artifactBrace = block.indexOf('{', artifactPos)
                if (artifactBrace >= 0) {
                    var ad = 0
                    var artifactEnd = -1
                    for (i in artifactBrace until block.length) {
                        if (block[i] == '{') ad++
                        else if (block[i] == '}') { ad--; if (ad == 0) { artifactEnd = i + 1; break } }
                    }
                    if (artifactEnd > 0) {
                        val artifactBlock = block.substring(artifactBrace, artifactEnd)
                        val am = Pattern.compile("\"url\"\\s*:\\s*\"(https://[^\"]+\\.jar)\"").matcher(artifactBlock)
                        if (am.find()) {
                            val url = am.group(1)
                            val sha1 = extractSha1FromBlock(artifactBlock)
                            return url to sha1
                        }
                    }
                }
            }
        }

        return null
    }

    /** Извлечь sha1 hash из блока JSON. */
    private fun extractSha1FromBlock(block: String): String? {
        // Returns the first 40-character lowercase hex sha1 in the block, or null.
        val sha1Pattern = Pattern.compile("\"sha1\"\\s*:\\s*\"([a-f0-9]{40})\"")
        val sm = sha1Pattern.matcher(block)
        return if (sm.find()) sm.group(1) else null
    }

    /** Конвертировать Maven-координаты в путь внутри libDir. */
    internal fun mavenToPath(coordinate: String, libDir: Path): Path? {
        // Needs group:artifact:version; shorter coordinates yield null, and callers skip them.
        val parts = coordinate.split(":")
        if (parts.size < 3) return null
        val group = parts[0].replace('.', '/')
        val artifact = parts[1]
        val version = parts[2]
        val classifier = if (parts.size >= 4) parts[3] else null
        val fileName = if (classifier != null) "$artifact-$version-$classifier.jar"
                       else "$artifact-$version.jar"
        // Dots in the group become directory levels. Example: "a.b:c:1:x" resolves to
        // libDir/a/b/c/1/c-1-x.jar.
        return libDir.resolve(group).resolve(artifact).resolve(version).resolve(fileName)
    }
}
