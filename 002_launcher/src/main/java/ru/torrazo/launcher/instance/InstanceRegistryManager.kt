/*
 * Keeps the launcher's instance registry, a JSON file under the detected Minecraft home that lists
 * instances and the active id, together with one directory per instance that holds an
 * instance.json and a .minecraft tree. load reads the registry, falling back to a default
 * server-managed instance when the file is missing or corrupt, and passes the result through three
 * migrations that save only on change. createCustom, delete, setActive and update each reload from
 * disk, build a modified copy and save the whole registry. acquireLock and releaseLock keep an OS
 * file lock plus a .lock file per instance, and delete refuses to run while that file exists.
 */
package ru.torrazo.launcher.instance

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.SerializationException
import ru.torrazo.launcher.api.HttpEngine
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.model.InstanceRegistry
import ru.torrazo.launcher.model.LoaderType
import ru.torrazo.launcher.patch.ServerInjector
import ru.torrazo.launcher.system.MemoryPolicy
import ru.torrazo.launcher.system.MinecraftDetector
import ru.torrazo.launcher.system.SystemInfo
import ru.torrazo.launcher.util.AtomicIO
import ru.torrazo.launcher.util.FileTooLargeException
import ru.torrazo.launcher.util.SizeGuard
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.text.Charsets

object InstanceRegistryManager {

    /**
     * Lazy, so MinecraftDetector.detect runs only on the first access to any path below, and every
     * derived path shares that one result.
     */
    private val alteraHome: Path by lazy {
        MinecraftDetector.detect().resolve("altera")
    }

    private val registryFile: Path by lazy {
        alteraHome.resolve("registry.json")
    }

    private val instancesDir: Path by lazy {
        alteraHome.resolve("instances")
    }

    val sharedDir: Path by lazy {
        alteraHome.resolve("shared")
    }

    // Persistent file locks for each active instance
    private val activeLocks = ConcurrentHashMap<String, Pair<FileChannel, FileLock>>()

    fun load(): InstanceRegistry {
        ensureDirs()

        if (!registryFile.exists()) {
            return createDefault()
        }

        return try {
            // The cap is 1,048,576 bytes (1 MiB); a larger file raises FileTooLargeException and
            // is replaced by the default registry.
            val text = SizeGuard.readString(registryFile, 1_048_576L, "instances.json")
            val registry = HttpEngine.json.decodeFromString<InstanceRegistry>(text)
            // The migrations run innermost first: server IP, then RAM, then play time. Each
            // receives the previous result, so every save writes all changes accumulated so far.
            migratePlayTime(migrateRam(migrateServerIp(registry)))
        } catch (e: FileTooLargeException) {
            System.err.println("[InstanceRegistry] ${e.message}")
            createDefault()
        } catch (e: SerializationException) {
            System.err.println("[InstanceRegistry] Corrupted registry JSON, resetting: ${e.message}")
            createDefault()
        } catch (e: CharacterCodingException) {
            // Bytes that are not UTF-8 are a corrupt file too; any other read error keeps the file.
            System.err.println("[InstanceRegistry] Corrupted registry file, resetting: ${e.message}")
            createDefault()
        } catch (e: IOException) {
            System.err.println("[InstanceRegistry] Failed to read registry file: ${e.message}")
            throw e
        }
    }

    /**
     * Matching is case-insensitive because the stored IP is lowercased before the lookup. Only
     * server-managed instances are rewritten, and the registry is saved only if at least one
     * changed.
     */
    private fun migrateServerIp(registry: InstanceRegistry): InstanceRegistry {
        var changed = false
        val migrated = registry.instances.map { inst ->
            val oldIp = inst.serverIp?.lowercase()
            if (inst.serverManaged && oldIp != null && oldIp in ServerInjector.LEGACY_SERVER_IPS) {
                changed = true
                inst.copy(serverIp = "play.game-server.example")
            } else {
                inst
            }
        }
        return if (changed) {
            registry.copy(instances = migrated).also { save(it) }
        } else {
            registry
        }
    }

    /**
     * applyRamPolicy always sets legacyRamReset, so the first load with the flag false saves even
     * if no RAM value changed. Later loads save only when storedRamMb alters a value.
     */
    private fun migrateRam(registry: InstanceRegistry): InstanceRegistry {
        val migrated = applyRamPolicy(registry, SystemInfo.totalRamMb)
        if (migrated != registry) save(migrated)
        return migrated
    }

    private fun migratePlayTime(registry: InstanceRegistry): InstanceRegistry {
        val migrated = resetPlayTime(registry)
        if (migrated != registry) save(migrated)
        return migrated
    }

    /**
     * One-time reset: once the flag is set, the same object is returned and migratePlayTime skips
     * saving. Example: flag false with instances at 3600 and 120 gives 0 and 0, with the flag set
     * to true.
     */
    internal fun resetPlayTime(registry: InstanceRegistry): InstanceRegistry {
        if (registry.playTimeReset) return registry
        val cleared = registry.instances.map {
            it.copy(totalPlayTime = 0)
        }
        return registry.copy(instances = cleared, playTimeReset = true)
    }

    /**
     * resetLegacy is true only while the flag is still false, so MemoryPolicy gets the legacy
     * treatment on the first pass only. Instances whose RAM is unchanged are kept as the same
     * objects.
     */
    internal fun applyRamPolicy(registry: InstanceRegistry, totalRamMb: Int): InstanceRegistry {
        val resetLegacy = !registry.legacyRamReset
        val migrated = registry.instances.map { inst ->
            val newRam = MemoryPolicy.storedRamMb(inst.ramMb, totalRamMb, resetLegacy)
            if (newRam != inst.ramMb) inst.copy(ramMb = newRam) else inst
        }
        return registry.copy(instances = migrated, legacyRamReset = true)
    }

    /**
     * ensureDirs runs first so the registry's parent directory exists before the atomic write.
     */
    fun save(registry: InstanceRegistry) {
        ensureDirs()
        val json = HttpEngine.json.encodeToString(InstanceRegistry.serializer(), registry)
        AtomicIO.writeStringAtomic(registryFile, json)
    }

    fun createCustom(
        name: String,
        mcVersion: String,
        loaderType: LoaderType = LoaderType.FABRIC,
        ramMb: Int = SystemInfo.recommendedRamMb,
        loaderVersion: String? = null,
    ): InstanceRegistry {
        val registry = load()

        val safeName = sanitizeDirName(name)
        // The check uses the sanitized form, so a name made only of symbols, such as "!!!",
        // sanitizes to empty and is rejected.
        if (safeName.isBlank()) throw IllegalArgumentException("Название не может быть пустым")

        // Auto-suffix the name if it is already taken
        val existingNames = registry.instances.map { it.name.lowercase() }
        // The display name is the trimmed input cut to 48 characters. It must be new both among
        // registry names (ignoring case) and on disk, because different names can sanitize to the
        // same directory. Example: if "Test" exists, "Test 2" is tried, then "Test 3".
        val baseName = name.trim().take(48)
        var finalName = baseName
        var counter = 2
        while (finalName.lowercase() in existingNames || instancesDir.resolve(sanitizeDirName(finalName)).exists()) {
            finalName = "$baseName $counter"
            counter++
        }

        // The id uses the first 8 characters of a random UUID. RAM is clamped to
        // 1024..maxSafeRamMb, and a blank loader version, or any version with VANILLA, is stored
        // as null.
        val instance = Instance(
            id = "custom-${UUID.randomUUID().toString().take(8)}",
            name = finalName,
            mcVersion = mcVersion,
            loaderType = loaderType,
            loaderVersion = if (loaderVersion.isNullOrBlank() || loaderType == LoaderType.VANILLA) null else loaderVersion,
            ramMb = ramMb.coerceIn(1024, SystemInfo.maxSafeRamMb),
            serverManaged = false,
        )

        // Create instance directory
        val instDir = instancesDir.resolve(sanitizeDirName(finalName))
        instDir.resolve(".minecraft").also { mc ->
            mc.resolve("mods").createDirectories()
            mc.resolve("shaderpacks").createDirectories()
            mc.resolve("resourcepacks").createDirectories()
            mc.resolve("config").createDirectories()
        }

        // Save instance.json
        val instJson = HttpEngine.json.encodeToString(Instance.serializer(), instance)
        // instance.json is written before the registry is saved; findInstanceDir's fallback scan
        // matches instances by the id stored in this file.
        AtomicIO.writeStringAtomic(instDir.resolve("instance.json"), instJson)

        // The new instance becomes active only when no instance is active yet.
        val updatedRegistry = registry.copy(
            instances = registry.instances + instance,
            activeId = registry.activeId ?: instance.id,
        )
        save(updatedRegistry)
        return updatedRegistry
    }

    fun delete(instanceId: String): InstanceRegistry {
        val registry = load()
        val instance = registry.instances.find { it.id == instanceId }
            ?: throw NoSuchElementException("Сборка не найдена: $instanceId")

        // Cannot delete server-managed instance
        if (instance.serverManaged) {
            throw IllegalStateException("Серверную сборку нельзя удалить")
        }

        // Delete instance directory
        val instDir = findInstanceDir(instance)
        // If no directory is found, the entry is still removed from the registry.
        if (instDir != null) {
            val lockFile = instDir.resolve(".lock")
            // A .lock file means the instance is running: acquireLock writes it, releaseLock removes it.
            if (lockFile.exists()) {
                throw IllegalStateException("Сборка запущена. Остановите Minecraft сначала.")
            }
            // A failure here is only logged, and the registry entry is removed anyway.
            try {
                instDir.toFile().deleteRecursively()
            } catch (e: Exception) {
                System.err.println("[DELETE] Ошибка удаления директории $instDir: ${e.message}")
            }
        }

        val updated = registry.instances.filter { it.id != instanceId }
        // Deleting the active instance makes the first remaining one active, or null when none
        // remain.
        val newActiveId = if (registry.activeId == instanceId) updated.firstOrNull()?.id else registry.activeId
        val newRegistry = registry.copy(instances = updated, activeId = newActiveId)

        save(newRegistry)
        return newRegistry
    }

    fun setActive(instanceId: String): InstanceRegistry {
        val registry = load()
        if (registry.instances.none { it.id == instanceId }) {
            throw IllegalArgumentException("Инстанс не найден")
        }
        val updated = registry.copy(activeId = instanceId)
        save(updated)
        return updated
    }

    /**
     * An unknown id leaves every instance unchanged but still saves. If transform renames an
     * instance, the lookup by name misses its old directory, and findInstanceDir falls back to the
     * id scan.
     */
    fun update(instanceId: String, transform: (Instance) -> Instance): InstanceRegistry {
        val registry = load()
        val updated = registry.instances.map { inst ->
            if (inst.id == instanceId) transform(inst) else inst
        }
        val newRegistry = registry.copy(instances = updated)
        save(newRegistry)
        return newRegistry
    }

    fun getGameDir(instance: Instance): Path {
        // When no directory is found, the sanitized-name path is used and .minecraft is created
        // there, so the returned directory exists.
        val instDir = findInstanceDir(instance) ?: instancesDir.resolve(sanitizeDirName(instance.name))
        val gameDir = instDir.resolve(".minecraft")
        gameDir.createDirectories()
        return gameDir
    }

    /**
     * Returns false if this process already holds the lock for the id, if the directory is
     * missing, if another holder has the file locked, or on any exception. On success the channel
     * stays open in activeLocks until releaseLock, because closing it would drop the OS lock.
     */
    fun acquireLock(instance: Instance): Boolean {
        if (activeLocks.containsKey(instance.id)) return false
        val instDir = findInstanceDir(instance) ?: return false
        val lockFile = instDir.resolve(".lock")
        instDir.createDirectories()
        return try {
            val channel = FileChannel.open(
                lockFile,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
            )
            val lock = channel.tryLock()
            if (lock != null) {
                // Write PID to lock file
                channel.truncate(0L)
                val pidBytes = ProcessHandle.current().pid().toString().toByteArray(Charsets.UTF_8)
                channel.write(ByteBuffer.wrap(pidBytes))
                channel.force(true)
                activeLocks[instance.id] = channel to lock
                true
            } else {
                // The lock is held elsewhere, so only this channel is closed. The .lock file stays
                // on disk.
                channel.close()
                false
            }
        } catch (_: OverlappingFileLockException) {
            false
        } catch (_: Exception) {
            false
        }
    }

    fun releaseLock(instance: Instance) {
        // A no-op unless this process holds the lock. Exceptions are swallowed, so if the release
        // fails the .lock file may remain and delete will keep refusing.
        val (channel, lock) = activeLocks.remove(instance.id) ?: return
        try {
            lock.release()
            channel.close()
            findInstanceDir(instance)?.let { Files.deleteIfExists(it.resolve(".lock")) }
        } catch (_: Exception) {}
    }

    /**
     * The directory name "altera-rp" equals sanitizeDirName("Altera RP"), so the by-name lookup
     * finds it. Both flags start true, so later loads skip the one-time migrations.
     */
    private fun createDefault(): InstanceRegistry {
        val instance = Instance(
            id = "altera-rp-s3",
            name = "Altera RP",
            mcVersion = "1.21.11",
            loaderType = LoaderType.FABRIC,
            ramMb = SystemInfo.recommendedRamMb,
            serverManaged = true,
            serverIp = "play.game-server.example",
        )

        val instDir = instancesDir.resolve("altera-rp")
        instDir.resolve(".minecraft").also { mc ->
            mc.resolve("mods").createDirectories()
            mc.resolve("shaderpacks").createDirectories()
            mc.resolve("resourcepacks").createDirectories()
            mc.resolve("config").createDirectories()
        }

        val instJson = HttpEngine.json.encodeToString(Instance.serializer(), instance)
        AtomicIO.writeStringAtomic(instDir.resolve("instance.json"), instJson)

        val registry = InstanceRegistry(
            instances = listOf(instance),
            activeId = instance.id,
            legacyRamReset = true,
            playTimeReset = true,
        )
        save(registry)
        return registry
    }

    /**
     * The listing order is unspecified, so with several matches findFirst takes whichever
     * directory comes first. A directory whose instance.json cannot be read or parsed is skipped.
     */
    private fun findInstanceDir(instance: Instance): Path? {
        // Try by sanitized name first
        val byNameDir = instancesDir.resolve(sanitizeDirName(instance.name))
        if (byNameDir.exists()) return byNameDir

        // Fallback: scan instances/ for instance.json matching ID
        if (!instancesDir.exists()) return null
        return Files.list(instancesDir).use { stream ->
            stream.filter { it.isDirectory() }
                .filter { dir ->
                    val instFile = dir.resolve("instance.json")
                    if (instFile.exists()) {
                        try {
                            val inst = HttpEngine.json.decodeFromString(
                                Instance.serializer(),
                                Files.readString(instFile),
                            )
                            inst.id == instance.id
                        } catch (_: Exception) { false }
                    } else false
                }
                .findFirst()
                .orElse(null)
        }
    }

    private fun ensureDirs() {
        instancesDir.createDirectories()
        sharedDir.resolve("libraries").createDirectories()
        sharedDir.resolve("assets").createDirectories()
        sharedDir.resolve("versions").createDirectories()
    }

    /**
     * Keeps a-z, digits, а-я, ё, hyphen and underscore, then collapses and trims hyphens before
     * cutting to 64 characters. Example: "My Pack!!" becomes "my-pack--", then "my-pack-", then
     * "my-pack".
     */
    private fun sanitizeDirName(name: String): String =
        name.lowercase()
            .replace(Regex("[^a-z0-9а-яё\\-_]"), "-")
            .replace(Regex("-{2,}"), "-")
            .trim('-')
            .take(64)
}
