/*
 * Keeps the game's key:value options.txt, and the Sodium JSON config when that mod is present, in
 * line with launcher choices such as language, fullscreen, graphics preset and GUI scale.
 * setOptions is the shared line editor: it changes only keys whose text differs and backs up the
 * old file first. applyGraphicsPreset and ensureGuiScale share a properties state file through
 * readState and writeState, and the one-time vsync step uses its own marker file. Each of these
 * two methods loads the state file again and stores it back whole. Every public writer catches its
 * own exceptions, logs them and returns false.
 */
package ru.torrazo.launcher.patch

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Properties

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import ru.torrazo.launcher.system.MemoryPolicy
import ru.torrazo.launcher.system.SystemInfo
import ru.torrazo.launcher.util.AtomicIO

/**
 * Holds no mutable fields, so everything remembered between runs lives in files under mcDir.
 */
object OptionsInjector {

    private const val OPTIONS_FILE = "options.txt"
    private const val LANG_KEY = "lang"
    private const val DEFAULT_LANG = "en_us"
    private const val TARGET_LANG = "ru_ru"
    /**
     * Only whether this marker exists is checked; its content is never read.
     */
    private const val PERF_MARKER = ".altera-options-initialized"

    const val PRESET_AUTO = "auto"
    const val PRESET_LOW = "low"
    const val PRESET_NORMAL = "normal"
    const val PRESET_HIGH = "high"

    /**
     * Keys under options and sodium hold the name of the preset last written to each target; the
     * guiScale key only records that the one-time scale step has run.
     */
    private const val STATE_FILE = ".altera-graphics.properties"
    private const val STATE_OPTIONS = "options"
    private const val STATE_SODIUM = "sodium"
    private const val STATE_GUI_SCALE = "guiScale"

    private const val SODIUM_CONFIG = "sodium-options.json"
    /**
     * Used both to parse the Sodium config and to encode it again, so a rewritten file comes out
     * pretty-printed.
     */
    private val sodiumJson = Json { prettyPrint = true }

    /**
     * Returns true only when the file was written. A missing file is created holding just the lang
     * line. An existing lang value is replaced only when it equals DEFAULT_LANG exactly, so any
     * language the user picked is kept.
     */
    fun inject(mcDir: Path, log: (String) -> Unit = {}): Boolean {
        try {
            val optionsFile = mcDir.resolve(OPTIONS_FILE)
            
            if (!Files.exists(optionsFile)) {
                Files.writeString(optionsFile, "$LANG_KEY:$TARGET_LANG\n")
                log("  ✓ Язык установлен: Русский")
                return true
            }

            val lines = Files.readAllLines(optionsFile)
            val newLines = mutableListOf<String>()
            var found = false
            var changed = false

            for (line in lines) {
                // The key must start the line here, unlike setOptions, which ignores leading
                // whitespace.
                if (line.startsWith("$LANG_KEY:")) {
                    found = true
                    // Trimming lets a line such as "lang: en_us" still count as the default and be
                    // replaced.
                    val currentLang = line.substringAfter(':').trim()
                    if (currentLang == DEFAULT_LANG) {
                        newLines.add("$LANG_KEY:$TARGET_LANG")
                        changed = true
                    } else {
                        newLines.add(line)
                    }
                } else {
                    newLines.add(line)
                }
            }

            // With no lang line at all, the target language is appended at the end of the file.
            if (!found) {
                newLines.add("$LANG_KEY:$TARGET_LANG")
                changed = true
            }

            if (changed) {
                // The backup is overwritten on each change, so it holds only the state before the
                // latest write.
                val path = mcDir.resolve("$OPTIONS_FILE.bak")
                Files.copy(optionsFile, path, StandardCopyOption.REPLACE_EXISTING)
                Files.write(optionsFile, newLines)
                log("  ✓ Язык установлен: Русский")
            }

            return changed
        } catch (e: Exception) {
            log("  ⚠ Не удалось установить язык: ${e.message}")
            return false
        }
    }

    /**
     * Sync the fullscreen option in options.txt with the launcher toggle.
     * Only rewrites when the value actually differs.
     */
    fun syncFullscreen(mcDir: Path, fullscreen: Boolean, log: (String) -> Unit = {}): Boolean {
        return try {
            // A non-empty change list means options.txt was rewritten; "true" or "false" is
            // compared as text.
            setOptions(mcDir, mapOf("fullscreen" to fullscreen.toString())).isNotEmpty()
        } catch (e: Exception) {
            log("  ⚠ Не удалось записать режим окна: ${e.message}")
            false
        }
    }

    /**
     * Set each of [values] in options.txt, adding missing keys. The existing file is backed up
     * before a write. Returns the keys whose value actually changed.
     */
    internal fun setOptions(mcDir: Path, values: Map<String, String>): List<String> {
        val optionsFile = mcDir.resolve(OPTIONS_FILE)
        val exists = Files.exists(optionsFile)
        val lines = if (exists) {
            Files.readAllLines(optionsFile).toMutableList()
        } else {
            mutableListOf<String>()
        }
        val changed = mutableListOf<String>()
        for ((key, value) in values) {
            // Only the first matching line is edited; later duplicates of the key are left as they
            // are.
            val idx = lines.indexOfFirst { it.trimStart().startsWith("$key:") }
            if (idx < 0) {
                lines.add("$key:$value")
                changed.add(key)
            } else if (lines[idx].substringAfter(':') != value) {
                lines[idx] = "$key:$value"
                changed.add(key)
            }
        }
        // Nothing is written when no key changed. A file that did not exist gets no backup and is
        // created by the write.
        if (changed.isNotEmpty()) {
            if (exists) {
                Files.copy(optionsFile, mcDir.resolve("$OPTIONS_FILE.bak"), StandardCopyOption.REPLACE_EXISTING)
            }
            Files.write(optionsFile, lines)
        }
        return changed
    }

    /**
     * Turn vsync off once when options.txt doesn't set it yet. The marker file makes this a
     * one-time step, so a later change in the game's own settings is never overwritten.
     */
    fun injectPerformanceDefaults(mcDir: Path, log: (String) -> Unit = {}): Boolean {
        return try {
            val marker = mcDir.resolve(PERF_MARKER)
            // Once the marker exists this step never runs again, even if enableVsync is later
            // removed from options.txt.
            if (Files.exists(marker)) return false

            val optionsFile = mcDir.resolve(OPTIONS_FILE)
            val lines = if (Files.exists(optionsFile)) {
                Files.readAllLines(optionsFile).toMutableList()
            } else {
                mutableListOf<String>()
            }

            // Any existing enableVsync line, true or false, counts as the user's and is kept.
            val added = lines.none { it.trimStart().startsWith("enableVsync:") }
            if (added) {
                lines.add("enableVsync:false")
                if (Files.exists(optionsFile)) {
                    Files.copy(optionsFile, mcDir.resolve("$OPTIONS_FILE.bak"), StandardCopyOption.REPLACE_EXISTING)
                }
                Files.write(optionsFile, lines)
                log("  ✓ VSync выключен — FPS не ограничен частотой монитора")
            }
            // A failed marker write is ignored. On the next run the step repeats, but it then
            // finds the line it added and writes nothing.
            runCatching { Files.writeString(marker, "perf defaults applied\n") }
            // The marker is written even when no line was added, so the result reports only
            // whether enableVsync was appended.
            added
        } catch (e: Exception) {
            log("  ⚠ Не удалось применить настройки производительности: ${e.message}")
            false
        }
    }

    /**
     * "low", "normal" and "high" are accepted in any case and with surrounding spaces, so " High "
     * gives "high". Anything else, including "auto" and an empty string, is decided by RAM.
     */
    fun resolvePreset(selected: String, totalRamMb: Int): String = when (selected.trim().lowercase()) {
        PRESET_LOW, PRESET_NORMAL, PRESET_HIGH -> selected.trim().lowercase()
        else -> if (MemoryPolicy.isLowRam(totalRamMb)) PRESET_LOW else PRESET_NORMAL
    }

    /**
     * Any preset other than low or high gets the normal map. weakMachine only changes mipmapLevels
     * there. The escaped quotes are written into the file, as in renderClouds:"fast", and the
     * insertion order decides where missing keys are appended.
     */
    fun presetOptions(preset: String, weakMachine: Boolean): Map<String, String> = when (preset) {
        PRESET_LOW -> linkedMapOf(
            "renderDistance" to "6",
            "simulationDistance" to "5",
            "particles" to "2",
            "renderClouds" to "\"false\"",
            "entityShadows" to "false",
            "biomeBlendRadius" to "0",
            "mipmapLevels" to "0",
            "textureFiltering" to "0",
            "entityDistanceScaling" to "0.5",
            "graphicsMode" to "0",
            "cutoutLeaves" to "false",
            "weatherRadius" to "5",
            "improvedTransparency" to "false",
            "graphicsPreset" to "\"custom\""
        )
        PRESET_HIGH -> linkedMapOf(
            "renderDistance" to "16",
            "simulationDistance" to "12",
            "particles" to "0",
            "renderClouds" to "\"true\"",
            "entityShadows" to "true",
            "biomeBlendRadius" to "5",
            "mipmapLevels" to "4",
            "textureFiltering" to "2",
            "entityDistanceScaling" to "1.0",
            "graphicsMode" to "1",
            "cutoutLeaves" to "true",
            "weatherRadius" to "10",
            "improvedTransparency" to "false",
            "graphicsPreset" to "\"custom\""
        )
        else -> linkedMapOf(
            "renderDistance" to "10",
            "simulationDistance" to "8",
            "particles" to "1",
            "renderClouds" to "\"fast\"",
            "entityShadows" to "true",
            "biomeBlendRadius" to "2",
            "mipmapLevels" to (if (weakMachine) "0" else "4"),
            "textureFiltering" to "0",
            "entityDistanceScaling" to "0.75",
            "graphicsMode" to "1",
            "cutoutLeaves" to "true",
            "weatherRadius" to "10",
            "improvedTransparency" to "false",
            "graphicsPreset" to "\"custom\""
        )
    }

    fun presetSodium(preset: String): Map<String, Map<String, JsonPrimitive>> {
        // Only "high" changes these values; every other preset gets the same Sodium settings.
        val high = preset == PRESET_HIGH
        return linkedMapOf(
            "quality" to linkedMapOf(
                "improved_fluid_shaping" to JsonPrimitive(high)
            ),
            "performance" to linkedMapOf(
                "chunk_build_defer_mode" to JsonPrimitive(if (high) "ONE_FRAME" else "ALWAYS"),
                "animate_only_visible_textures" to JsonPrimitive(true),
                "use_entity_culling" to JsonPrimitive(true),
                "use_fog_occlusion" to JsonPrimitive(true),
                "use_block_face_culling" to JsonPrimitive(true)
            )
        )
    }

    /**
     * Apply the graphics preset for [selected] ("auto" picks by RAM).
     *
     * Writes only what we own. We track what we last wrote in [STATE_FILE]:
     *  - untracked but the game has already saved its own options (options.txt has a "version:"
     *    line) → the user's own settings → recorded as applied, not touched,
     *  - our last-applied value ≠ preset, or the game hasn't saved its options yet → (re)write it,
     *  - otherwise (already applied) → a no-op.
     *
     * @return true if options.txt or the Sodium config was actually modified
     */
    fun applyGraphicsPreset(
        mcDir: Path,
        selected: String,
        log: (String) -> Unit = {},
        totalRamMb: Int = SystemInfo.totalRamMb,
        weakMachine: Boolean = MemoryPolicy.isWeak(SystemInfo.totalRamMb, SystemInfo.cpuCores)
    ): Boolean {
        return try {
            val preset = resolvePreset(selected, totalRamMb)
            val state = readState(mcDir)
            // Checked once, before this call writes anything, so it reflects options.txt as it
            // stood on entry.
            val gameSavedOptions = gameSavedOptions(mcDir)
            var wrote = false

            // --- options.txt ---
            val appliedOptions = state.getProperty(STATE_OPTIONS)
            // For example, no recorded preset and a version: line present means the settings are
            // the user's, so the preset is only recorded. Recorded "normal" with "high" selected
            // means a rewrite. A matching record without a version: line still rewrites, but
            // setOptions changes only differing keys.
            when {
                appliedOptions == null && gameSavedOptions ->
                    state.setProperty(STATE_OPTIONS, preset)
                appliedOptions == preset && gameSavedOptions -> Unit
                else -> {
                    // The change list is not checked, so wrote is true and the log line appears
                    // even if no key differed.
                    setOptions(mcDir, presetOptions(preset, weakMachine))
                    state.setProperty(STATE_OPTIONS, preset)
                    log("  ✓ Графика: пресет «${presetLabel(preset)}»")
                    wrote = true
                }
            }

            // --- Sodium — only when installed (otherwise nothing reads the file) ---
            if (sodiumInstalled(mcDir)) {
                val config = mcDir.resolve("config").resolve(SODIUM_CONFIG)
                val appliedSodium = state.getProperty(STATE_SODIUM)
                when {
                    // Adopting the user's Sodium settings also requires that the config file
                    // exists.
                    appliedSodium == null && gameSavedOptions && Files.exists(config) ->
                        state.setProperty(STATE_SODIUM, preset)
                    // When the recorded preset matches and the file exists, nothing is done,
                    // whether or not the game saved its options.
                    appliedSodium == preset && Files.exists(config) -> Unit
                    else -> if (writeSodium(config, presetSodium(preset), log)) {
                        state.setProperty(STATE_SODIUM, preset)
                        wrote = true
                    }
                }
            }

            // The state is stored even when nothing was written, which keeps any adopted entries.
            writeState(mcDir, state)
            wrote
        } catch (e: Exception) {
            // A failure after options.txt was written still returns false and may leave the state
            // unrecorded.
            log("  ⚠ Не удалось применить пресет графики: ${e.message}")
            false
        }
    }

    /**
     * Seed the Minecraft GUI scale once. An untouched vanilla default (0 = auto) or an
     * unset value is rewritten to 2; any other value is the user's own and is left alone.
     * [STATE_GUI_SCALE] records that this ran so it never runs again.
     */
    fun ensureGuiScale(mcDir: Path, log: (String) -> Unit = {}): Boolean {
        return try {
            val state = readState(mcDir)
            // Any recorded value skips the step, whatever guiScale now holds.
            if (state.getProperty(STATE_GUI_SCALE) != null) return false
            val optionsFile = mcDir.resolve(OPTIONS_FILE)
            val current = if (Files.exists(optionsFile)) {
                Files.readAllLines(optionsFile).firstOrNull { it.startsWith("guiScale:") }
                    ?.substringAfter(':')?.trim()
            } else null
            // A missing line or "0" is set to 2; a value such as "3" is kept.
            val write = current == null || current == "0"
            if (write) {
                setOptions(mcDir, mapOf("guiScale" to "2"))
                log("  ✓ Масштаб интерфейса: 2")
            }
            // Recorded even when nothing was written, so a user's own value is never revisited.
            state.setProperty(STATE_GUI_SCALE, "2")
            writeState(mcDir, state)
            write
        } catch (e: Exception) {
            log("  ⚠ Не удалось задать масштаб интерфейса: ${e.message}")
            false
        }
    }

    private fun presetLabel(preset: String) = when (preset) {
        PRESET_LOW -> "слабый компьютер"
        PRESET_HIGH -> "высокий"
        else -> "обычный"
    }

    /** Has the game saved its own settings? A vanilla options.txt carries a version: line. */
    private fun gameSavedOptions(mcDir: Path): Boolean {
        val f = mcDir.resolve(OPTIONS_FILE)
        // Only lines that start exactly with "version:" count.
        return Files.exists(f) && Files.readAllLines(f).any { it.startsWith("version:") }
    }

    /** Only touch the Sodium config when the Sodium mod is present — otherwise nothing reads it. */
    private fun sodiumInstalled(mcDir: Path): Boolean {
        val mods = mcDir.resolve("mods")
        if (!Files.isDirectory(mods)) return false
        // A depth of 2 covers jars directly in mods and in its direct subfolders. Names are
        // lowercased, so "Sodium-Fabric.JAR" matches while any name starting with "sodium-extra"
        // does not.
        return Files.walk(mods, 2).use { paths ->
            paths.anyMatch { f ->
                val n = f.fileName.toString().lowercase()
                n.startsWith("sodium") &&
                    !n.startsWith("sodium-extra") &&
                    n.endsWith(".jar")
            }
        }
    }

    /** Apply [values] under the given Sodium sections, preserving the user's other keys. */
    private fun writeSodium(config: Path, values: Map<String, Map<String, JsonPrimitive>>, log: (String) -> Unit): Boolean {
        // A file that cannot be parsed, or whose root is not an object, is left untouched and
        // returns false. A missing file starts from an empty object.
        val root = if (Files.exists(config)) {
            runCatching { sodiumJson.parseToJsonElement(Files.readString(config)) as? JsonObject }.getOrNull()
                ?: run {
                    log("  ⚠ config/$SODIUM_CONFIG не читается — настройки Sodium оставлены как есть")
                    return false
                }
        } else {
            JsonObject(emptyMap())
        }
        // Top-level sections not named in values are carried over. Within a named section,
        // existing keys stay and preset keys override them, so {a:1, use_fog_occlusion:false}
        // becomes {a:1, use_fog_occlusion:true, …}.
        val merged = JsonObject(root.toMutableMap().apply {
            for ((section, keys) in values) {
                val existing = (root[section] as? JsonObject) ?: JsonObject(emptyMap())
                this[section] = JsonObject(existing + keys)
            }
        })
        // Equality compares content, so an unchanged config is not rewritten. The method still
        // returns true so that the caller records the preset.
        if (merged == root) return true
        // The parent config directory is created first for the case where the file did not exist
        // yet.
        Files.createDirectories(config.parent)
        AtomicIO.writeStringAtomic(config, sodiumJson.encodeToString(JsonObject.serializer(), merged))
        return true
    }

    /**
     * A missing file gives empty properties. A read failure is ignored and keeps whatever was
     * loaded before it.
     */
    private fun readState(mcDir: Path): Properties = Properties().also { p ->
        val f = mcDir.resolve(STATE_FILE)
        if (Files.exists(f)) runCatching { Files.newBufferedReader(f).use(p::load) }
    }

    /**
     * The whole file is replaced, and Properties.store adds its comment and a timestamp line.
     * Exceptions reach the calling method's catch block.
     */
    private fun writeState(mcDir: Path, state: Properties) {
        Files.newBufferedWriter(mcDir.resolve(STATE_FILE)).use { w ->
            state.store(w, "Altera Launcher: применённые настройки графики")
        }
    }
}
