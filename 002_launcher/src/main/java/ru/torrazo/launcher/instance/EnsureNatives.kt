/*
 * Makes sure the native libraries for an instance's Minecraft version are in
 * versions/<version>/natives. Files already there are reused only when the .arch marker matches
 * the current os.arch and at least one library file is present. Otherwise the directory is cleared
 * and the already-downloaded version JSON is scanned for native JAR URLs that end in the platform
 * classifier. Each JAR is downloaded to a temp file and its library entries are copied flat into
 * the directory. Failed JARs are logged and skipped, the call throws only when nothing was
 * extracted, and the marker is written only after a successful extraction.
 */
package ru.torrazo.launcher.instance

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.regex.Pattern
import java.util.zip.ZipInputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.torrazo.launcher.api.HttpEngine
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.model.PlatformInfo

/**
 * All file and network work runs on the IO dispatcher, and progress and warning lines go to the
 * log lambda.
 */
internal suspend fun ensureNativesIo(mcDir: Path, instance: Instance, log: (String) -> Unit) {
    withContext(Dispatchers.IO) {
        val nativesDir = mcDir.resolve("versions").resolve(instance.mcVersion).resolve("natives")
        val platform = PlatformInfo.detect()
        // The raw os.arch value, or "unknown" when it is absent, is the text compared with the
        // marker and later written into it.
        val currentArch = System.getProperty("os.arch", "unknown")
        val archMarker = nativesDir.resolve(".arch")

        if (nativesDir.isDirectory()) {
            // A missing or unreadable marker counts as a mismatch, so the directory gets cleared.
            val archMatches = archMarker.exists() && try {
                Files.readString(archMarker).trim() == currentArch
            } catch (e: Exception) {
                false
            }
            // Архитектура не совпала или маркера нет — вычищаем каталог, чтобы извлечь нативы заново.
            if (!archMatches) Files.list(nativesDir).use { it.forEach(::deleteQuietly) }
            else if (Files.list(nativesDir).use { s -> s.anyMatch(::isNativeLibrary) }) return@withContext
        }
        // This covers both a cleared directory and one that never existed, and it does nothing if
        // the directory is already there.
        nativesDir.createDirectories()
        log("  [DL] Извлекаем нативные библиотеки...")

        val versionJsonFile = mcDir.resolve("versions").resolve(instance.mcVersion)
            .resolve("${instance.mcVersion}.json")
        if (!versionJsonFile.exists()) {
            throw Exception("Version JSON not found — run ensureClientJar first")
        }
        val versionJson = Files.readString(versionJsonFile)
        val nativeClassifier = platform.nativeClassifier
        // Only https URLs ending in the classifier plus ".jar" are captured. For example, with
        // classifier natives-windows, a URL ending in "lwjgl-natives-windows.jar" matches.
        val urlPattern = Pattern.compile("\"url\"\\s*:\\s*\"(https://[^\"]+?${nativeClassifier}\\.jar)\"")
        val matcher = urlPattern.matcher(versionJson)
        // Every match is collected in document order, and duplicate URLs are kept.
        val urls = buildList { while (matcher.find()) add(matcher.group(1)) }

        // Без нативных JAR'ов продолжать нельзя — падаем с понятным сообщением.
        if (urls.isEmpty()) {
            throw Exception(
                "Нативные библиотеки для $nativeClassifier не найдены в версии ${instance.mcVersion}. " +
                "Возможно, версия повреждена — удалите versions/${instance.mcVersion} и повторите.",
            )
        }

        var count = 0
        // Ошибка одного JAR'а не прерывает извлечение остальных; если не извлечено
        // ни одного файла — падаем явно с первой ошибкой.
        val failures = mutableListOf<String>()
        for (url in urls) {
            val fileName = url.substringAfterLast('/')
            try {
                // Each URL gets its own temp file, which the finally block deletes whether
                // extraction succeeds or fails.
                val jar = Files.createTempFile("native-", ".jar")
                try {
                    HttpEngine.downloadFile(url, jar)
                    ZipInputStream(jar.inputStream()).use { zis ->
                        var entry = zis.nextEntry
                        while (entry != null) {
                            val name = entry.name
                            if (!entry.isDirectory && !name.startsWith("META-INF")) {
                                if (name.endsWith(".dll") || name.endsWith(".so") || name.endsWith(".dylib") || name.endsWith(".jnilib")) {
                                    // Only the entry's file name is kept, so libraries from
                                    // subfolders land flat in nativesDir, and a later entry with
                                    // the same name replaces an earlier one.
                                    val target = nativesDir.resolve(Path.of(name).fileName)
                                    Files.copy(zis, target, StandardCopyOption.REPLACE_EXISTING)
                                    // This counts extracted files, not JARs.
                                    count++
                                }
                            }
                            entry = zis.nextEntry
                        }
                    }
                } finally {
                    Files.deleteIfExists(jar)
                }
            } catch (e: Exception) {
                // The message, or the exception's class name when the message is null, is recorded
                // for the final error text.
                failures += "$fileName (${e.message ?: e.javaClass.simpleName})"
                log("  [WARN] Натив не извлечён: $fileName — ${e.message ?: e.javaClass.simpleName}")
            }
        }
        // For example, with 3 URLs where 2 fail and the third holds no library entries, count
        // stays 0 and the error reports 2/3.
        if (count == 0) {
            throw Exception(
                "Не удалось извлечь нативные библиотеки (${failures.size}/${urls.size} с ошибкой). " +
                "Первая ошибка: ${failures.firstOrNull() ?: "неизвестна"}. " +
                "Проверьте интернет/антивирус и повторите.",
            )
        }
        if (failures.isNotEmpty()) {
            log("  [WARN] Часть нативов пропущена (${failures.size}): ${failures.joinToString("; ")}")
        }
        log("  [OK] Нативные библиотеки: $count файлов")
        // Фиксируем архитектуру извлечённых библиотек для проверки при следующем запуске.
        Files.writeString(archMarker, currentArch)
    }
}

/**
 * This is used only for the reuse check and compares the file name in lower case.
 */
private fun isNativeLibrary(f: Path): Boolean {
    val name = f.fileName.toString().lowercase(Locale.ROOT)
    return name.endsWith(".dll") || name.endsWith(".so") || name.endsWith(".dylib")
}

/**
 * Deletion errors are swallowed so one locked file does not stop the clearing, and a non-empty
 * subdirectory stays in place.
 */
private fun deleteQuietly(f: Path) {
    runCatching { Files.deleteIfExists(f) }
}
