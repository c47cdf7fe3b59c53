package ru.torrazo.launcher.system

/**
 * Version of the running launcher. Prefers the build-stamped
 * `altera-version.txt` resource, then the JAR manifest version, then a
 * fixed fallback.
 */
object AppVersion {
    val current: String by lazy {
        (runCatching {
            // A missing resource or a blank file yields null here, so the manifest version is
            // tried next; a read failure is treated the same way.
            AppVersion::class.java.getResourceAsStream("/altera-version.txt")?.use { stream ->
                stream.bufferedReader().readText().trim().takeIf { it.isNotBlank() }
            }
        }.getOrNull())
            ?: AppVersion::class.java.`package`?.implementationVersion
            ?: "3.0.0-dev"
    }
}
