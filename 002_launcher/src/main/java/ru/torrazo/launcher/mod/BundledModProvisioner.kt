/*
 * Copies a jar shipped as a classpath resource into a mods directory, but only after it passes
 * three checks: an optional SHA-256 match against a sibling resource, the Minecraft range in the
 * jar's fabric.mod.json depends, and the presence of every other required mod in that directory.
 * The jar is first written to a ".part" file beside the target, and it replaces the target only
 * when all checks pass. When a check fails, any earlier installed copy is deleted instead. The
 * version check uses a small range parser that lets unknown formats through rather than block
 * installation.
 */
package ru.torrazo.launcher.mod

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.jar.JarFile
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import ru.torrazo.launcher.util.IntegrityVerifier

/**
 * Кладёт встроенный в лаунчер Altera Client (altera-client.jar из ресурсов
 * лаунчера) в папку mods/ сборки. Чужие моды не трогает.
 */
object BundledModProvisioner {

    /**
     * The leading slash makes these paths resolve from the classpath root rather than from this
     * package.
     */
    private const val RESOURCE = "/mods/altera-client.jar"
    private const val RESOURCE_SHA = "/mods/altera-client.jar.sha256"
    private const val TARGET_NAME = "altera-client.jar"

    /** depends, которые реализует сам modloader (не требуют отдельного мода). */
    private val NON_MOD_DEPENDS = setOf("minecraft", "java", "fabricloader", "fabric-loader")

    /**
     * Ignoring unknown keys and parsing leniently keeps extra fields or loose syntax in
     * third-party fabric.mod.json files from failing the parse.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * A null or blank mcVersion skips the Minecraft check. Every outcome goes to log, and
     * exceptions are logged rather than passed to the caller.
     */
    fun stage(modsDir: Path, mcVersion: String? = null, log: (String) -> Unit) {
        val stream = BundledModProvisioner::class.java.getResourceAsStream(RESOURCE)
        if (stream == null) {
            log("  [Мод] встроенный Altera Client не найден в ресурсах — пропуск")
            return
        }

        val target = modsDir.resolve(TARGET_NAME)
        // The staged file sits in the same directory as the target, so the later move stays within
        // one filesystem.
        val staged = modsDir.resolve("$TARGET_NAME.part")

        try {
            Files.createDirectories(modsDir)
            // REPLACE_EXISTING overwrites a ".part" left by an earlier interrupted run.
            stream.use { Files.copy(it, staged, StandardCopyOption.REPLACE_EXISTING) }

            val expected = BundledModProvisioner::class.java.getResourceAsStream(RESOURCE_SHA)
                ?.bufferedReader()?.use { it.readText().trim().lowercase() }
            // The hash is enforced only when the resource exists and holds exactly 64 characters,
            // the length of a hex SHA-256. Otherwise the check is skipped silently.
            if (expected != null && expected.length == 64) {
                val actual = IntegrityVerifier.sha256(staged)
                if (actual != expected) {
                    log("  [Мод] Altera Client: контроль целостности не пройден — не установлен")
                    removeStale(target, log)
                    return
                }
            }

            // Проверяем, что мод совместим со сборкой и что все обязательные
            // зависимости уже есть в mods/.
            val depends = readDepends(staged)

            // If the jar declares no minecraft dependency, there is no version check. For example,
            // mcVersion "1.20.4" against "~1.21" fails here and the old copy is removed.
            val mcRange = depends["minecraft"]
            if (!mcVersion.isNullOrBlank() && mcRange != null && !versionMatches(mcVersion, mcRange)) {
                log("  [Мод] Altera Client собран под Minecraft $mcRange — на $mcVersion пропуск")
                removeStale(target, log)
                return
            }

            // readDepends swallows its own errors, so an unreadable fabric.mod.json gives an empty
            // map and both checks pass.
            val missing = missingDependencies(modsDir, depends)
            if (missing.isNotEmpty()) {
                log("  [Мод] Altera Client пропущен: в mods/ нет ${missing.joinToString(", ")} — иначе игра не запустится")
                removeStale(target, log)
                return
            }

            // Проверили — переносим в mods/. Даже если замена не удастся, целая
            // старая копия altera-client.jar уцелеет.
            Files.move(staged, target, StandardCopyOption.REPLACE_EXISTING)
            log("  [Мод] Altera Client установлен (altera-client.jar)")
        } catch (e: Exception) {
            log("  [Мод] не удалось установить Altera Client: ${e.message}")
        } finally {
            // Временный файл удаляем при любом исходе.
            runCatching { Files.deleteIfExists(staged) }
        }
    }

    /** Удаляет ранее установленный altera-client.jar (несовместимый/некорректный). */
    private fun removeStale(target: Path, log: (String) -> Unit) {
        // Deletion failures are ignored, and the message appears only when a file was actually
        // removed.
        runCatching {
            if (Files.deleteIfExists(target)) {
                log("  [Мод] прежняя копия $TARGET_NAME удалена")
            }
        }
    }

    /** depends из fabric.mod.json мода — они же обязательные зависимости. */
    private fun readDepends(jar: Path): Map<String, String> {
        // The linked map keeps the file's order, so missing dependencies are reported in
        // declaration order.
        val out = linkedMapOf<String, String>()
        runCatching {
            JarFile(jar.toFile()).use { jf ->
                val entry = jf.getEntry("fabric.mod.json") ?: return@use
                val text = jf.getInputStream(entry).bufferedReader().use { it.readText() }
                val dep = json.parseToJsonElement(text).jsonObject["depends"]?.jsonObject
                // A range that is not a string, such as an array, becomes "*" and so matches any
                // version.
                dep?.forEach { (id, range) -> out[id] = (range as? JsonPrimitive)?.contentOrNull ?: "*" }
            }
        }
        return out
    }

    /**
     * Зависимости, которых нет: в mods/ нет ни jar с именем `id-`, ни любого мода
     * c этим id/provides (по fabric.mod.json).
     */
    private fun missingDependencies(modsDir: Path, depends: Map<String, String>): List<String> {
        // Loader-provided ids are dropped first. If nothing remains, the directory is never
        // listed.
        val required = depends.keys.filter { it !in NON_MOD_DEPENDS }
        if (required.isEmpty()) return emptyList()

        val jars = jarNames(modsDir)
        // An empty or unlistable directory reports every required id as missing.
        if (jars.isEmpty()) return required

        val providedIds = installedModIds(modsDir)
        // An id counts as present if some jar declares it as id or provides, or if a file name
        // starts with it plus a dash, ignoring case. For example, "fabric-api" is satisfied by
        // "fabric-api-0.92.0.jar".
        return required.filter { id ->
            id !in providedIds && jars.none { it.startsWith("$id-", ignoreCase = true) }
        }
    }

    private fun jarNames(modsDir: Path): List<String> {
        val out = mutableListOf<String>()
        runCatching {
            // Listing failures give an empty list. The ".part" file never ends in ".jar", so it is
            // never counted.
            java.nio.file.Files.list(modsDir).use { stream ->
                stream.forEach { p ->
                    val name = p.fileName.toString()
                    if (name.endsWith(".jar")) out += name
                }
            }
        }
        return out
    }

    /** Все id и provides из fabric.mod.json каждого jar в mods/. */
    private fun installedModIds(modsDir: Path): Set<String> {
        val ids = mutableSetOf<String>()
        runCatching {
            Files.list(modsDir).use { stream ->
                stream.forEach { jar ->
                    if (!jar.fileName.toString().endsWith(".jar")) return@forEach
                    // Each jar is read in its own runCatching, so one corrupt jar does not stop
                    // the scan of the rest.
                    runCatching {
                        JarFile(jar.toFile()).use { jf ->
                            val entry = jf.getEntry("fabric.mod.json") ?: return@use
                            val text = jf.getInputStream(entry).bufferedReader().use { it.readText() }
                            val root = json.parseToJsonElement(text).jsonObject
                            (root["id"] as? JsonPrimitive)?.contentOrNull?.let { ids.add(it) }
                            (root["provides"] as? JsonArray)?.forEach { v ->
                                (v as? JsonPrimitive)?.contentOrNull?.let { ids.add(it) }
                            }
                        }
                    }
                }
            }
        }
        return ids
    }

    /**
     * Упрощённая проверка SemVer-диапазона для Fabric `depends` (`*`, `>=x.y.z`,
     * `<x`, `~x.y`, `^x.y` и их комбинации). `~` ограничивает по minor
     * (`~1.21` -> `>=1.21.0 <1.22.0`), `^` — по major.
     * При нераспознанной версии возвращаем true (не блокируем установку).
     */
    internal fun versionMatches(version: String, range: String): Boolean {
        // An unparseable game version, such as "1.21-snapshot.x", has a non-numeric part before
        // the dash, so numbers returns an empty list and the function accepts any range.
        val v = numbers(version).ifEmpty { return true }
        // Склеиваем оператор со следующей частью ("<= 1.x" -> "<=1.x"), чтобы он
        // корректно разбирался как единый токен дальше.
        val normalized = range.replace(Regex("([<>=~^]+)\\s+"), "$1")
        val tokens = normalized.split(' ', ',').map { it.trim() }.filter { it.isNotEmpty() }
        if (tokens.isEmpty()) return true

        // All tokens must hold. For example, 1.21.1 against ">=1.21 <1.22" passes both tokens.
        return tokens.all { matchesToken(v, it) }
    }

    private fun matchesToken(v: List<Int>, token: String): Boolean =
        when {
            token == "*" || token.equals("any", true) -> true
            // Any token containing x, such as "1.21.x", matches unconditionally.
            token.contains('x', ignoreCase = true) -> true // x или X — любая версия
            token.startsWith("~") -> {
                // ~1.21 with version 1.21.4: 1.21.4 >= 1.21 and 1.21.4 < 1.22.0, so it matches.
                val b = numbers(token.drop(1)); b.isEmpty() || (compare(v, b) >= 0 && compare(v, nextMinor(b)) < 0)
            }
            token.startsWith("^") -> {
                // ^1.2 accepts from 1.2 up to, but not including, 2.0.0. ^0.5 likewise stops at
                // 1.0.0.
                val b = numbers(token.drop(1)); b.isEmpty() || (compare(v, b) >= 0 && compare(v, nextMajor(b)) < 0)
            }
            // The two-character operators are tested before ">" and "<", because startsWith(">")
            // is also true for ">=".
            token.startsWith(">=") -> { val b = numbers(token.drop(2)); b.isEmpty() || compare(v, b) >= 0 }
            token.startsWith("<=") -> { val b = numbers(token.drop(2)); b.isEmpty() || compare(v, b) <= 0 }
            token.startsWith(">") -> { val b = numbers(token.drop(1)); b.isEmpty() || compare(v, b) > 0 }
            token.startsWith("<") -> { val b = numbers(token.drop(1)); b.isEmpty() || compare(v, b) < 0 }
            token.startsWith("=") -> { val b = numbers(token.drop(1)); b.isEmpty() || compare(v, b) == 0 }
            else -> { val b = numbers(token); b.isEmpty() || compare(v, b) == 0 }
        }

    private fun numbers(raw: String): List<Int> {
        // Pre-release and build suffixes are cut off, so "1.21-rc1" becomes [1, 21]. A single
        // non-numeric component makes the whole result empty.
        val core = raw.trim().substringBefore('-').substringBefore('+')
        if (core.isEmpty()) return emptyList()
        return core.split('.').map { it.toIntOrNull() ?: return emptyList() }
    }

    private fun compare(a: List<Int>, b: List<Int>): Int {
        // Missing components count as 0, so 1.21 compares equal to 1.21.0.
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }; val y = b.getOrElse(i) { 0 }
            if (x != y) return x.compareTo(y)
        }
        return 0
    }

    private fun nextMinor(b: List<Int>): List<Int> =
        if (b.size >= 2) listOf(b[0], b[1] + 1, 0) else listOf(b[0] + 1, 0, 0)

    /**
     * Only the first component is used, so ^1.2.3 has the bound 2.0.0.
     */
    private fun nextMajor(b: List<Int>): List<Int> = listOf(b[0] + 1, 0, 0)
}
