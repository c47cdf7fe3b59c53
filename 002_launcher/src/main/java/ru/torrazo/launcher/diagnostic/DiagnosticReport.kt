/*
 * Builds a support report from the current instance and JVM system properties and reduces every
 * field to a fixed set of codes or to "unknown", "other", "idle" or 0. The resulting fields can
 * then be emitted as JSON or as a Russian text block. create is the intended entry point, while
 * json and readable only read the fields it has already normalized.
 */
package ru.torrazo.launcher.diagnostic

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.system.AppVersion

/**
 * Диагностика только с публичными техническими метаданными.
 */
@Serializable
data class DiagnosticReport(
    val schema: Int = 1,
    val launcherVersion: String,
    val gameVersion: String,
    val os: String,
    val arch: String,
    val loader: String,
    val phase: String,
    val errorCode: Int,
    val ramMb: Int,
) {
    /**
     * Uses wireJson so that schema is written even when it still has its default value of 1.
     */
    fun json(): String = wireJson.encodeToString(serializer(), this)

    fun readable(): String {
        // Any code outside the listed ones, such as "other", is shown with the fallback label.
        val osName = when (os) {
            "linux" -> "Linux"
            "macos" -> "macOS"
            "windows" -> "Windows"
            else -> "не определена"
        }
        // create yields the lowercased enum name or "unknown", and "unknown" falls to "не выбран".
        val loaderName = when (loader) {
            "fabric" -> "Fabric"
            "forge" -> "Forge"
            "quilt" -> "Quilt"
            "vanilla" -> "Vanilla"
            "neoforge" -> "NeoForge"
            else -> "не выбран"
        }
        // "idle" has no branch of its own and is shown through the else case.
        val phaseName = when (phase) {
            "failed" -> "ошибка запуска"
            "downloading" -> "загрузка"
            "preparing" -> "подготовка"
            "launching" -> "запуск"
            "running" -> "игра запущена"
            else -> "ожидание"
        }
        // trimMargin removes everything up to and including each '|'. An errorCode of 0 is shown
        // as "нет" and a ramMb of 0 as "не выбрана".
        return """
            |Altera — отчёт для поддержки
            |Лаунчер: $launcherVersion
            |Minecraft: $gameVersion
            |Система: $osName / $arch
            |Загрузчик: $loaderName
            |Этап: $phaseName
            |Код ошибки: ${errorCode.takeIf { it != 0 } ?: "нет"}
            |Память игре: ${if (ramMb > 0) "$ramMb МБ" else "не выбрана"}
        """.trimMargin()
    }

    companion object {
        private val wireJson = Json { encodeDefaults = true }

        fun create(instance: Instance?, phase: String = "idle", errorCode: Int? = null): DiagnosticReport {
            // A missing property becomes an empty string, which maps to "other".
            val os = System.getProperty("os.name", "").lowercase()
            val arch = System.getProperty("os.arch", "").lowercase()
            // Regex.matches tests the whole string, so "1.20.1" passes and "1.20.1-pre" becomes
            // "unknown". An errorCode of 42 becomes 0, a ramMb of 100 is raised to 256, and a null
            // instance gives a ramMb of 0.
            return DiagnosticReport(
                launcherVersion = AppVersion.current.takeIf { it.matches(Regex("""\d{1,2}\.\d{1,2}\.\d{1,3}""")) } ?: "unknown",
                gameVersion = instance?.mcVersion?.takeIf { it.matches(Regex("""\d{1,2}\.\d{1,2}(?:\.\d{1,2})?""")) } ?: "unknown",
                os = when {
                    os.contains("win") -> "windows"
                    os.contains("mac") || os.contains("darwin") -> "macos"
                    os.contains("linux") -> "linux"
                    else -> "other"
                },
                arch = when (arch) {
                    "amd64", "x86_64" -> "x64"
                    "aarch64", "arm64" -> "arm64"
                    else -> "other"
                },
                loader = instance?.loaderType?.name?.lowercase() ?: "unknown",
                phase = phase.takeIf { it in setOf("idle", "preparing", "downloading", "launching", "running", "failed") } ?: "idle",
                errorCode = errorCode?.takeIf { it in 100..999 } ?: 0,
                ramMb = instance?.ramMb?.coerceIn(256, 131_072) ?: 0,
            )
        }
    }
}
