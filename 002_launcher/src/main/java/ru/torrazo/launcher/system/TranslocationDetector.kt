/*
 * On macOS only, finds the directory holding the launcher's code and runs three checks in a fixed
 * order, returning at the first one that matches: a translocated path, a path under the user's
 * Downloads folder, and a failed write of a probe file. Any other OS, and any run that passes all
 * three checks, gives Ok. Each warning carries the checked path and a ready-to-show text.
 */
package ru.torrazo.launcher.system

import java.nio.file.Files
import java.nio.file.Path
import ru.torrazo.launcher.model.OsType
import ru.torrazo.launcher.model.PlatformInfo

/**
 * Обнаруживает запуск из небезопасных директорий.
 *
 * Только на macOS: проверяет App Translocation, Downloads/Загрузки
 * и возможность записи в текущую директорию.
 */
object TranslocationDetector {

    fun check(): TranslocationResult {
        val platform = PlatformInfo.detect()
        val os = platform.os
        if (os != OsType.MACOS) {
            return TranslocationResult.Ok // Проверяем только macOS
        }

        val launcherDir = try {
            // An unreadable or invalid launcher location gives Ok rather than a warning, so this
            // check never blocks start-up on its own.
            val location = Path.of(TranslocationDetector::class.java.protectionDomain.codeSource.location.toURI())
            // A code source that is a file, such as the launcher JAR, is replaced by its parent
            // directory, so the path checks and the write probe below always work on a directory.
            if (Files.isDirectory(location)) location else location.parent
        } catch (_: Exception) {
            return TranslocationResult.Ok
        }
        val path = launcherDir.toString()

        // 1. Проверка App Translocation
        if (path.contains("AppTranslocation") || path.contains("/private/var/folders")) {
            // This check runs before the Downloads and write checks. A translocated copy is
            // therefore always reported as Translocated, even when it is also read-only.
            return TranslocationResult.Translocated(
                currentPath = path,
                message = buildString {
                    appendLine("⚠ Altera Launcher запущен из временной директории (App Translocation).")
                    appendLine()
                    appendLine("macOS переместил приложение в защищённую зону:")
                    appendLine("  $path")
                    appendLine()
                    appendLine("Это означает:")
                    appendLine("  • Настройки не сохранятся")
                    appendLine("  • Моды и сборки будут потеряны при перезапуске")
                    appendLine()
                    appendLine("Решение: переместите Altera Launcher в папку /Applications")
                    appendLine("  1. Закройте лаунчер")
                    appendLine("  2. Перетащите Altera.app в /Applications")
                    appendLine("  3. Откройте заново из /Applications")
                }
            )
        }

        // 2. Проверка Downloads / Загрузки
        val home = System.getProperty("user.home", "")
        // This is a plain text prefix test. With home /Users/a, a launcher in
        // /Users/a/Downloads/Altera.app/Contents matches, and so does /Users/a/Downloads2.
        val isDownloads = path.startsWith("$home/Downloads") ||
                path.startsWith("$home/Загрузки")

        if (isDownloads) {
            return TranslocationResult.UnsafePath(
                currentPath = path,
                message = buildString {
                    appendLine("⚠ Altera Launcher запущен из папки Загрузки.")
                    appendLine()
                    appendLine("Это может вызвать проблемы с сохранением данных.")
                    appendLine()
                    appendLine("Рекомендация: переместите в /Applications")
                }
            )
        }

        // 3. Проверка записи
        try {
            // The probe file is created in the launcher directory and then removed. Any exception
            // from either the write or the delete turns the result into ReadOnly.
            val testFile = launcherDir.resolve(".altera-write-test")
            Files.writeString(testFile, "test")
            Files.deleteIfExists(testFile)
        } catch (_: Exception) {
            return TranslocationResult.ReadOnly(
                currentPath = path,
                message = "⚠ Директория лаунчера доступна только для чтения: $path"
            )
        }

        // Reached only when the path is neither translocated nor under Downloads, and the probe
        // write succeeded.
        return TranslocationResult.Ok
    }
}
