/*
 * Keeps mod profiles under the altera-profiles folder in mcDir. A shared profiles.json registry
 * holds the profile names and the active one, and each profile's folder holds a profile.json mod
 * list and a mods folder. Public methods read state through loadRegistry or loadProfile and write
 * it back through saveRegistry or saveProfile, which write atomically through AtomicIO. Most mod
 * operations default to the active profile, so the registry is read first.
 */
package ru.torrazo.launcher.mod

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import ru.torrazo.launcher.model.InstalledMod
import ru.torrazo.launcher.util.AtomicIO

/**
 * Профили модов.
 *
 * Каждый профиль содержит:
 *  - profile.json — список модов + метаданные
 *  - mods/ — jar-файлы модов профиля
 */
class ProfileManager(private val mcDir: Path) {
    private val profilesDir = mcDir.resolve("altera-profiles")

    /**
     * Unknown keys are ignored, so JSON files with extra fields still load.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
    }

    fun getActiveProfile(): String = loadRegistry().activeProfile

    fun listProfiles(): List<String> = loadRegistry().profiles

    fun createProfile(name: String): Boolean {
        if (name.isBlank() || name.length > 32) return false
        // The 32-character limit is checked before replacing characters, and replacement keeps the
        // length the same; for example, "my mod!" becomes "my_mod_".
        val safeName = name.replace(Regex("[^a-zA-Z0-9_-]"), "_")
        val profileDir = profilesDir.resolve(safeName)
        // A duplicate name is detected only by an existing folder, so two names that sanitize to
        // the same string collide and the second returns false.
        if (Files.exists(profileDir)) return false

        Files.createDirectories(profileDir.resolve("mods"))
        val profile = ModProfile(safeName, emptyList())
        saveProfile(safeName, profile)
        // The registry is reloaded after the profile is saved; during first-run bootstrap, this
        // reads the registry file that loadRegistry has just written.
        val registry = loadRegistry()
        saveRegistry(registry.copy(profiles = registry.profiles + safeName))
        return true
    }

    fun switchProfile(name: String): Boolean {
        val registry = loadRegistry()
        if (name !in registry.profiles) return false
        saveRegistry(registry.copy(activeProfile = name))
        return true
    }

    fun getInstalledMods(profileName: String = getActiveProfile()): List<InstalledMod> {
        val profile = loadProfile(profileName) ?: return emptyList()
        return profile.mods
    }

    fun addMod(mod: InstalledMod, profileName: String = getActiveProfile()): Boolean {
        val profile = loadProfile(profileName) ?: return false
        // Mods are unique per profile by projectId, and a second add with the same id is rejected.
        if (profile.mods.any { it.projectId == mod.projectId }) return false
        val updated = profile.copy(mods = profile.mods + mod)
        saveProfile(profileName, updated)
        return true
    }

    fun removeMod(projectId: String, profileName: String = getActiveProfile()): Boolean {
        val profile = loadProfile(profileName) ?: return false
        val mod = profile.mods.find { it.projectId == projectId } ?: return false
        // Required mods cannot be removed; this returns false for a missing profile, a missing mod
        // or a required mod.
        if (mod.required) return false
        val updated = profile.copy(mods = profile.mods.filter { it.projectId != projectId })
        saveProfile(profileName, updated)
        return true
    }

    /**
     * Синхронизация модов из профиля в папку mods/ лаунчера.
     * Копирует jar-файлы, которых там ещё нет.
     */
    fun syncModsToGameDir(modsDir: Path, requiredFileNames: List<String>, log: (String) -> Unit = {}) {
        val profileName = getActiveProfile()
        val profileModsDir = profilesDir.resolve(profileName).resolve("mods")
        if (!Files.isDirectory(profileModsDir)) return

        // The stream from Files.list holds an open directory handle, so use closes it; only names
        // ending in ".jar" (case-sensitive) are considered.
        Files.list(profileModsDir).use { stream ->
            stream.filter { it.fileName.toString().endsWith(".jar") }.forEach { jar ->
                val target = modsDir.resolve(jar.fileName)
                // Existing files in modsDir are never overwritten, so a changed jar in the profile
                // is not copied again.
                if (!Files.exists(target)) {
                    Files.copy(jar, target)
                    log("  + ${jar.fileName} (профиль: $profileName)")
                }
            }
        }
    }

    private fun loadRegistry(): ProfileRegistry {
        val file = profilesDir.resolve("profiles.json")
        // On first run this writes a default registry and then creates the "default" profile.
        if (!Files.exists(file)) {
            Files.createDirectories(profilesDir)
            val registry = ProfileRegistry()
            saveRegistry(registry)
            createProfile("default")
            return registry
        }
        return try {
            json.decodeFromString(ProfileRegistry.serializer(), Files.readString(file))
        } catch (e: Exception) { ProfileRegistry() }
    }

    private fun saveRegistry(registry: ProfileRegistry) {
        val file = profilesDir.resolve("profiles.json")
        Files.createDirectories(profilesDir)
        AtomicIO.writeStringAtomic(file, json.encodeToString(ProfileRegistry.serializer(), registry))
    }

    private fun loadProfile(name: String): ModProfile? {
        val file = profilesDir.resolve(name).resolve("profile.json")
        if (!Files.exists(file)) return null
        return try {
            // The nullable serializer turns a literal null into null, and so does any parse error;
            // callers treat both as a missing profile.
            json.decodeFromString(ModProfile.serializer().nullable, Files.readString(file))
        } catch (e: Exception) { null }
    }

    private fun saveProfile(name: String, profile: ModProfile) {
        val dir = profilesDir.resolve(name)
        Files.createDirectories(dir.resolve("mods"))
        AtomicIO.writeStringAtomic(dir.resolve("profile.json"), json.encodeToString(ModProfile.serializer(), profile))
    }
}
