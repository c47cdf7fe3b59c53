package ru.torrazo.launcher.system

import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

/**
 * Stable anonymous per-install identifier. Generated once on the user's
 * machine as a random UUID and persisted in the launcher data dir.
 */
object InstallId {

    private val file: Path =
        Path.of(System.getProperty("user.home"), ".altera-launcher", ".install-id")

    private val UUID_REGEX = Regex("[0-9a-fA-F-]{36}")

    /** Read the persisted id, or create + persist a fresh UUID. Falls back to a
     * fresh UUID if the file can't be written (still usable for this run). */
    val value: String by lazy {
        try {
            if (Files.exists(file)) {
                val existing = Files.readString(file).trim()
                // A corrupted or hand-edited file that fails the pattern is replaced with a fresh
                // id below.
                if (UUID_REGEX.matches(existing)) return@lazy existing
            }
            val fresh = UUID.randomUUID().toString()
            try {
                Files.createDirectories(file.parent)
                Files.writeString(file, fresh)
            } catch (e: Throwable) {
                // Read-only home etc. — id is still usable for this run.
            }
            fresh
        } catch (e: Exception) {
            // Reached when reading fails; this id is not persisted, so later runs may report a
            // different value.
            UUID.randomUUID().toString()
        }
    }
}
