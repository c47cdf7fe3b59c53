/*
 * Checks that ConfigStore saves settings so that a new ConfigStore on the same directory reads
 * them back. It also checks that a legacy file is migrated into the v3 file, and that a corrupt v3
 * file falls back to defaults.
 */
package ru.torrazo.launcher.config

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class ConfigStoreTest {
    @TempDir lateinit var dir: Path

    @Test fun `settings are saved and read back`() {
        // update applies a transform to the current config; reading it through a second
        // ConfigStore shows the change reached disk, not just memory.
        ConfigStore(dir).update { it.copy(nickname = "Steve", sendTelemetry = false) }
        val again = ConfigStore(dir).config
        assertEquals("Steve", again.nickname)
        assertFalse(again.sendTelemetry)
    }

    @Test fun `a legacy config is migrated to v3, a corrupt one gives defaults`() {
        // The legacy file carries an unknown field, "other", which must not stop it from loading.
        Files.writeString(dir.resolve("altera-launcher.json"), """{"nickname":"Alex","profiles":["a","b"],"other":1}""")
        val migrated = ConfigStore(dir).config
        // The version becomes 3, while nickname and profiles are carried over.
        assertEquals(listOf(3, "Alex", listOf("a", "b")), listOf(migrated.version, migrated.nickname, migrated.profiles))
        assertTrue(Files.readString(dir.resolve("altera-launcher-v3.json")).contains("Alex"))
        // The v3 file now exists, so this corrupts the v3 read path; the empty nickname shows the
        // store did not migrate the legacy file again.
        Files.writeString(dir.resolve("altera-launcher-v3.json"), "{oops")
        assertEquals("", ConfigStore(dir).config.nickname)
    }
}
