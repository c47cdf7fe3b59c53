/*
 * Keeps a Minecraft mods folder and its shader packs in line with a server modpack, fetching files
 * from Modrinth through HttpEngine and checking them against SHA-512 hashes. A JSON manifest
 * inside the mods folder records which jar names belong to the pack. It is read back to decide
 * which old jars may be kept or deleted. In syncShaderpacks and installModToCustom, downloads land
 * in a cache directory first and are copied into place, with remote file names passed through
 * resolveInside. The main sync is delegated to a top-level syncManaged function in this package
 * and runs on the IO dispatcher.
 */
package ru.torrazo.launcher.mod

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.jar.JarFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import ru.torrazo.launcher.api.HttpEngine
import ru.torrazo.launcher.api.ModrinthApi
import ru.torrazo.launcher.model.ModpackEntry
import ru.torrazo.launcher.model.ServerModpack
import ru.torrazo.launcher.util.AtomicIO
import ru.torrazo.launcher.util.IntegrityVerifier
import ru.torrazo.launcher.util.SizeGuard

object ModManager {
    /**
     * ignoreUnknownKeys lets a manifest with extra fields still decode, and prettyPrint keeps the
     * saved manifest human-readable.
     */
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }

    /**
     * These are matched with contains on the lowercased file name, so a fragment anywhere in the
     * name counts, not just at the start.
     */
    private val CONFLICTING_PREFIXES = listOf("optifine", "optiforge", "optifabric", "distanthorizons")
    private const val RPC_CACHE = "config/rpc-data.json"
    private const val BUNDLED_CLIENT_JAR = "altera-client.jar"

    /**
     * A missing file, a read that SizeGuard rejects under its 1,048,576-byte limit, or unparsable
     * JSON all yield null, so callers see each case as having no manifest.
     */
    internal fun loadManifest(modsDir: Path): ModManifest? {
        val manifestFile = modsDir.resolve(".altera-mods.json")
        if (!Files.exists(manifestFile)) return null
        return try { json.decodeFromString<ModManifest>(SizeGuard.readString(manifestFile, 1_048_576, "mod manifest")) } catch (_: Exception) { null }
    }

    /**
     * The manifest stores the pack name and version, the required file names, the current
     * epoch-millisecond time and the complete flag, under the same file name that loadManifest
     * reads.
     */
    internal fun saveManifest(modsDir: Path, modpack: ServerModpack, requiredFileNames: List<String>, complete: Boolean) {
        AtomicIO.writeStringAtomic(
            modsDir.resolve(".altera-mods.json"),
            json.encodeToString(ModManifest(modpack.name, modpack.version, requiredFileNames, System.currentTimeMillis(), complete))
        )
    }

    /**
     * Reads in 8 KiB chunks, so a large jar is never held in memory whole. Callers compare the
     * result ignoring case.
     */
    fun sha512(file: Path): String {
        val md = MessageDigest.getInstance("SHA-512")
        Files.newInputStream(file).use { stream ->
            val buf = ByteArray(8192)
            var n: Int
            while (stream.read(buf).also { n = it } != -1) md.update(buf, 0, n)
        }
        // Each byte becomes two lowercase hex digits, and a negative byte is printed unsigned: -1
        // gives "ff". The result is always 128 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    data class SyncResult(val installed: Int, val updated: Int, val skipped: Int)

    /**
     * The top-level function takes its arguments in a different order, with loader and mcVersion
     * last.
     */
    suspend fun syncManaged(modsDir: Path, cacheDir: Path, mcVersion: String, loader: String = "fabric", log: (String) -> Unit, forceVerify: Boolean = false): SyncResult = withContext(Dispatchers.IO) {
        ru.torrazo.launcher.mod.syncManaged(modsDir, cacheDir, log, forceVerify, loader, mcVersion)
    }

    // Скачивание с повторами (до 4 попыток) и проверкой хеша; после последней неудачи бросает ошибку
    internal suspend fun downloadVerifiedRetrying(
        url: String, dest: Path, sha512: String, slug: String, log: (String) -> Unit
    ) {
        // Holds the most recent failure so the caller sees the error from the fourth attempt.
        var last: Exception? = null
        repeat(4) { attempt ->
            try {
                HttpEngine.downloadFile(url, dest)
                IntegrityVerifier.verifySha512(dest, sha512)
                // repeat is inline, so this return leaves the whole function on the first verified
                // download.
                return
            } catch (e: Exception) {
                last = e
                log("  ⚠ $slug: попытка ${attempt + 1}/4 не удалась — ${e.message}")
                // Removing the partial or mismatched file means the next attempt starts clean and
                // no unverified file is left at dest.
                runCatching { Files.deleteIfExists(dest) }
                // Waits 1500, 3000 and 4500 ms after the first three failures, which is 9 s in
                // total. There is no wait after the fourth.
                if (attempt < 3) delay(1500L * (attempt + 1))
            }
        }
        throw last ?: IllegalStateException("Не удалось скачать $slug")
    }

    // Шейдеры сервера: скачивает паки (Iris, иначе Optifine) и прописывает первый из них в настройки Iris
    internal suspend fun syncShaderpacks(
        mcDir: Path, cacheDir: Path, shaderpacks: List<ModpackEntry>, mcVersion: String, log: (String) -> Unit
    ) {
        val shaderDir = mcDir.resolve("shaderpacks")
        Files.createDirectories(shaderDir)
        var activeShader: String? = null
        log("─── Шейдеры (managed) ───")
        shaderpacks.forEach { entry ->
            try {
                // An Iris build is preferred, and the Optifine loader is queried only when Iris
                // has none.
                val version = ModrinthApi.getLatestVersion(entry.projectId, mcVersion, "iris")
                    ?: ModrinthApi.getLatestVersion(entry.projectId, mcVersion, "optifine")
                if (version == null) {
                    log("  ⚠ шейдер ${entry.slug}: нет версии для MC $mcVersion")
                    return@forEach
                }
                val target = resolveInside(shaderDir, version.fileName)
                // The first entry with a resolvable version becomes the active pack, even when its
                // file is already up to date and the copy is skipped.
                if (activeShader == null) activeShader = version.fileName
                // When Modrinth gives no hash, this check never passes, and the file is copied
                // again from the cache every time.
                if (Files.exists(target) && version.sha512.isNotBlank() && sha512(target).equals(version.sha512, true)) {
                    return@forEach
                }
                val cached = resolveInside(cacheDir, version.fileName)
                // The cached file is reused only if it is non-empty and either matches the hash or
                // no hash was given.
                if (!Files.exists(cached) || Files.size(cached) == 0L ||
                    (version.sha512.isNotBlank() && !sha512(cached).equals(version.sha512, true))) {
                    log("  ⬇ шейдер ${entry.slug} → ${version.fileName}")
                    HttpEngine.downloadFile(version.url, cached)
                    if (version.sha512.isNotBlank()) IntegrityVerifier.verifySha512(cached, version.sha512)
                }
                Files.copy(cached, target, StandardCopyOption.REPLACE_EXISTING)
            } catch (e: Exception) {
                log("  ⚠ шейдер ${entry.slug}: ${e.message}")
            }
        }
        // Iris config is touched only if at least one pack resolved to a version.
        activeShader?.let { activateIrisShader(mcDir, it, log) }
    }

    private fun activateIrisShader(mcDir: Path, shaderFile: String, log: (String) -> Unit) {
        try {
            val irisProps = mcDir.resolve("config").resolve("iris.properties")
            Files.createDirectories(irisProps.parent)
            val lines = if (Files.exists(irisProps)) Files.readAllLines(irisProps).toMutableList() else mutableListOf()

            // Replaces the first line whose trimmed start is "key=", or otherwise appends one. A
            // line written as "shaderPack = x" does not match, so a second line is added.
            fun setKey(key: String, value: String) {
                val idx = lines.indexOfFirst { it.trimStart().startsWith("$key=") }
                if (idx >= 0) lines[idx] = "$key=$value" else lines.add("$key=$value")
            }

            // Подставляем нужный пак; шейдеры выключаются только при первой установке (по маркеру),
            // дальше вкл/выкл — выбор игрока
            setKey("shaderPack", shaderFile)
            // Once this marker exists, enableShaders is never written again, so the player's later
            // on/off choice survives every sync.
            val marker = mcDir.resolve(".altera-shader-default")
            if (!Files.exists(marker)) {
                setKey("enableShaders", "false")
                runCatching { Files.writeString(marker, "shaders default-off applied\n") }
                log("  ✓ Шейдер $shaderFile установлен (ВЫКЛ по умолчанию — включить: Настройки ▸ Шейдеры)")
            } else {
                log("  ✓ Шейдер $shaderFile синхронизирован (вкл/выкл — выбор игрока)")
            }
            // All edits happen in memory and are saved in one write at the end. Any I/O error is
            // caught below and only logged.
            Files.write(irisProps, lines)
        } catch (e: Exception) {
            log("  ⚠ iris config: ${e.message}")
        }
    }

    // Доустановка мода с Modrinth в указанную папку модов
    suspend fun installModToCustom(
        projectId: String, mcVersion: String, loader: String, modsDir: Path, cacheDir: Path, log: (String) -> Unit
    ): Boolean = withContext(Dispatchers.IO) {
        // Errors from the download or verification are not caught here and reach the caller. false
        // is returned only when no version is found.
        Files.createDirectories(modsDir)
        val version = ModrinthApi.getLatestVersion(projectId, mcVersion, loader)
        if (version == null) {
            log("  ⚠ Мод не найден для MC $mcVersion / $loader")
            return@withContext false
        }
        val target = resolveInside(modsDir, version.fileName)
        // The cache is used only when a hash exists to verify it. Without one, the file is
        // downloaded straight into the mods folder unchecked.
        if (version.sha512.isNotBlank()) {
            val cached = resolveInside(cacheDir, version.fileName)
            if (!Files.exists(cached) || Files.size(cached) == 0L || !sha512(cached).equals(version.sha512, true)) {
                log("  ⬇ ${version.fileName}")
                HttpEngine.downloadFile(version.url, cached)
                IntegrityVerifier.verifySha512(cached, version.sha512)
            }
            Files.copy(cached, target, StandardCopyOption.REPLACE_EXISTING)
        } else {
            HttpEngine.downloadFile(version.url, target)
        }
        log("  ✓ Установлен ${version.fileName}")
        true
    }

    // То же, что syncManaged
    suspend fun syncFromServer(modsDir: Path, cacheDir: Path, mcVersion: String, loader: String = "fabric", log: (String) -> Unit, forceVerify: Boolean = false): SyncResult {
        return syncManaged(modsDir, cacheDir, mcVersion, loader, log, forceVerify)
    }

    fun validateMod(jarPath: Path): Boolean {
        // Files under 1024 bytes are rejected outright. A readable jar passes if it has any .class
        // entry or a fabric.mod.json, and an unreadable one yields false.
        if (!Files.exists(jarPath) || Files.size(jarPath) < 1024) return false
        return try { JarFile(jarPath.toFile()).use { it.entries().asSequence().any { e -> e.name.endsWith(".class") || e.name == "fabric.mod.json" } } }
        catch (_: Exception) { false }
    }

    /**
     * For a name such as "../x.jar", the normalized path leaves base and require throws
     * IllegalArgumentException. The same happens with a blank name or one that resolves to base
     * itself. On success, it returns base.resolve(fileName), which is relative if base is.
     */
    private fun resolveInside(base: Path, fileName: String): Path {
        val baseAbs = base.toAbsolutePath().normalize()
        val resolved = baseAbs.resolve(fileName).normalize()
        require(fileName.isNotBlank() && resolved.startsWith(baseAbs) && resolved != baseAbs) {
            "Недопустимое имя файла: $fileName"
        }
        return base.resolve(fileName)
    }

    fun getRequiredModFileNames(modsDir: Path): List<String> = loadManifest(modsDir)?.requiredFileNames ?: emptyList()

    // Файлы модов сборки из манифеста плюс встроенный клиентский jar
    fun serverModFileNames(modsDir: Path): Set<String> = getRequiredModFileNames(modsDir).toSet() + BUNDLED_CLIENT_JAR

    /**
     * For each name from the previous manifest that starts with the lowercased slug and still
     * exists, adds a (slug, file name) pair to out. This is a prefix match, so slug "sodium" also
     * picks up "sodium-extra.jar".
     */
    internal fun preservePrevious(slug: String, previous: List<String>?, modsDir: Path, out: MutableList<Pair<String, String>>) {
        if (previous.isNullOrEmpty()) return
        val prefix = slug.lowercase()
        previous
            .filter { it.lowercase().startsWith(prefix) && Files.exists(modsDir.resolve(it)) }
            .forEach { out.add(slug to it) }
    }

    /**
     * Deletes only jars that the previous manifest listed and the new one does not, so jars the
     * player added are never touched. A failed delete is logged per file, and a failed listing is
     * logged once.
     */
    internal fun cleanupUnmanagedFiles(modsDir: Path, manifestFiles: List<String>, previouslyManaged: List<String>, log: (String) -> Unit) {
        try {
            Files.list(modsDir).use { stream ->
                stream.filter { f ->
                    val name = f.fileName.toString()
                    name.endsWith(".jar") && name !in manifestFiles && name in previouslyManaged && !name.startsWith(".")
                }.forEach { orphan ->
                    try {
                        Files.delete(orphan)
                        log("  🗑 Удалён старый мод сборки: ${orphan.fileName}")
                    } catch (e: Exception) {
                        log("  ⚠ НЕ удалось удалить старый мод ${orphan.fileName}: ${e.message} (закройте игру/антивирус)")
                    }
                }
            }
        } catch (e: Exception) {
            log("  ⚠ Очистка старых модов не выполнена: ${e.message}")
        }
    }

    /**
     * Applies to every entry in the folder, not only .jar files. Each failed delete is logged, and
     * the loop moves on.
     */
    internal fun removeConflictingMods(modsDir: Path, log: (String) -> Unit) {
        try {
            Files.list(modsDir).use { stream ->
                stream.filter { f -> val n = f.fileName.toString().lowercase(); CONFLICTING_PREFIXES.any { n.contains(it) } }
                    .forEach { conflict ->
                        try {
                            Files.delete(conflict)
                            log("  🗑 Удалён конфликтный мод: ${conflict.fileName}")
                        } catch (e: Exception) {
                            log("  ⚠ НЕ удалось удалить конфликтный мод ${conflict.fileName}: ${e.message} (закройте игру/антивирус)")
                        }
                    }
            }
        } catch (e: Exception) {
            log("  ⚠ Очистка конфликтных модов не выполнена: ${e.message}")
        }
    }
}
