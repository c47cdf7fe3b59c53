/*
 * Keeps one LauncherConfig in memory for a config directory and mirrors it to a v3 JSON file.
 * Construction loads it at once: the v3 file first, then a migration of the older file, then
 * defaults. Save and update replace the in-memory value and write it atomically. The companion
 * exposes a lazily created instance for the detected Minecraft directory.
 */
package ru.torrazo.launcher.config

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import ru.torrazo.launcher.api.HttpEngine
import ru.torrazo.launcher.model.LauncherConfig
import ru.torrazo.launcher.system.MinecraftDetector
import ru.torrazo.launcher.util.AtomicIO

/**
 * Persists global launcher preferences.
 */
class ConfigStore(private val configDir: Path) {

    private val configFile = configDir.resolve("altera-launcher-v3.json")
    private val legacyConfigFile = configDir.resolve("altera-launcher.json")

    /**
     * Holds the current settings. It is replaced, not modified, by loadFromDisk and save.
     */
    private var _config: LauncherConfig = LauncherConfig()

    val config: LauncherConfig get() = _config

    init {
        loadFromDisk()
    }

    private fun loadFromDisk() {
        _config = when {
            // The v3 file wins even if the legacy file also exists. A corrupt or unreadable v3
            // file gives defaults without consulting the legacy file or rewriting anything.
            configFile.exists() -> {
                try {
                    HttpEngine.json.decodeFromString<LauncherConfig>(configFile.readText())
                } catch (e: SerializationException) {
                    System.err.println("[ConfigStore] Corrupted config JSON, using defaults: ${e.message}")
                    LauncherConfig()
                } catch (e: IOException) {
                    System.err.println("[ConfigStore] Failed to read config: ${e.message}")
                    LauncherConfig()
                }
            }
            legacyConfigFile.exists() -> {
                val migrated = ConfigMigration.migrateV2(legacyConfigFile)
                // Writing the migrated result creates the v3 file, so the next load takes the
                // first branch and migration is not repeated.
                save(migrated)
                migrated
            }
            else -> {
                // Fresh start — defaults
                LauncherConfig()
            }
        }
    }

    fun save(newConfig: LauncherConfig = _config) {
        // Assigned before the write, so the in-memory value changes even when writing fails.
        // Failures are only logged.
        _config = newConfig
        try {
            Files.createDirectories(configDir)
            val json = HttpEngine.json.encodeToString(_config)
            AtomicIO.writeStringAtomic(configFile, json)
        } catch (e: Exception) {
            System.err.println("Failed to save config: ${e.message}")
        }
    }

    /**
     * The transform receives the current value, and its result becomes both the memory and the
     * disk state.
     */
    fun update(transform: (LauncherConfig) -> LauncherConfig) {
        val newConfig = transform(_config)
        save(newConfig)
    }

    companion object {
        /**
         * Created on first use of load or save, so directory detection and the disk read happen at
         * that point and only once.
         */
        private val defaultInstance: ConfigStore by lazy {
            val dir = MinecraftDetector.detect()
            ConfigStore(dir)
        }

        /** Load config using default Minecraft directory detection. */
        fun load(): LauncherConfig = defaultInstance.config

        /** Save config to disk in the default Minecraft directory. */
        fun save(config: LauncherConfig) {
            // Delegates to the instance. A later load returns this value, because load reads the
            // cached config rather than the disk.
            defaultInstance.save(config)
        }
    }
}
