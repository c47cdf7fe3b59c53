/*
 * Pulls a few values out of an older flat JSON config by plain string searching rather than a JSON
 * parser, and turns them into either a v3 LauncherConfig or a LegacyDefaults holder. Each public
 * method reads the whole file, calls the private extractors once per key, and returns a default
 * object on any exception, so callers never see a read failure.
 */
package ru.torrazo.launcher.config

import java.nio.file.Path
import kotlin.io.path.readText
import ru.torrazo.launcher.model.LauncherConfig

/**
 * Handles migration from older config formats to the v3 format.
 */
object ConfigMigration {

    /**
     * Migrate from the old v2 flat-format config file to v3.
     * Returns a minimal [LauncherConfig] with nickname and profiles preserved.
     */
    fun migrateV2(legacyFile: Path): LauncherConfig {
        // Any exception, including a missing or unreadable file, yields LauncherConfig() with its
        // own defaults instead of propagating.
        return try {
            val json = legacyFile.readText()
            // A missing nickname becomes an empty string, and missing profiles become an empty
            // list.
            val nickname = extractString(json, "nickname") ?: ""
            val profiles = extractStringArray(json, "profiles")
            LauncherConfig(
                version = 3,
                nickname = nickname,
                profiles = profiles,
            )
        } catch (_: Exception) {
            LauncherConfig()
        }
    }

    /** Values read from a legacy config JSON. */
    data class LegacyDefaults(
        val ramMb: Int = 4096,
        val windowWidth: Int = 854,
        val windowHeight: Int = 480,
        val jvmArgs: String = "",
        val javaPath: String = "",
        val fullscreen: Boolean = false,
    )

    /**
     * Extract simple default values from a legacy config file.
     * Returns default values when the file is missing or unreadable.
     */
    fun extractLegacyInstanceDefaults(legacyFile: Path): LegacyDefaults {
        /**
         * Each field falls back on its own. If "ramMb" is missing, 4096 is used while a
         * "windowWidth" found in the file is still kept. Only an exception while reading resets
         * every field at once.
         */
        return try {
            val json = legacyFile.readText()
            LegacyDefaults(
                ramMb = extractInt(json, "ramMb") ?: 4096,
                windowWidth = extractInt(json, "windowWidth") ?: 854,
                windowHeight = extractInt(json, "windowHeight") ?: 480,
                jvmArgs = extractString(json, "jvmArgs") ?: "",
                javaPath = extractString(json, "javaPath") ?: "",
                fullscreen = extractBool(json, "fullscreen") ?: false,
            )
        } catch (_: Exception) {
            LegacyDefaults()
        }
    }

    // --- Simple regex-free JSON value extraction ---

    private fun extractString(json: String, key: String): String? {
        // Finds the first occurrence of the quoted key anywhere in the text, then returns the
        // characters between the next two double quotes after the following colon. For example,
        // {"jvmArgs": "-Xss1M"} gives -Xss1M. Any missing piece returns null.
        val keyToken = "\"$key\""
        val keyIdx = json.indexOf(keyToken)
        if (keyIdx == -1) return null
        val colonIdx = json.indexOf(':', keyIdx + keyToken.length)
        if (colonIdx == -1) return null
        val start = json.indexOf('"', colonIdx + 1)
        if (start == -1) return null
        val end = json.indexOf('"', start + 1)
        if (end == -1) return null
        return json.substring(start + 1, end)
    }

    private fun extractInt(json: String, key: String): Int? {
        val keyToken = "\"$key\""
        val keyIdx = json.indexOf(keyToken)
        if (keyIdx == -1) return null
        val colonIdx = json.indexOf(':', keyIdx + keyToken.length)
        if (colonIdx == -1) return null
        val sb = StringBuilder()
        // Skips every non-digit until the first digit, then stops at the first non-digit after
        // that run. For "ramMb": 2048, this collects 2048.
        for (i in (colonIdx + 1) until json.length) {
            val c = json[i]
            if (c.isDigit()) sb.append(c)
            else if (sb.isNotEmpty()) break
        }
        // No digits, or a run too large for Int, gives null so the caller's default applies.
        return sb.toString().toIntOrNull()
    }

    private fun extractBool(json: String, key: String): Boolean? {
        val keyToken = "\"$key\""
        val keyIdx = json.indexOf(keyToken)
        if (keyIdx == -1) return null
        val colonIdx = json.indexOf(':', keyIdx + keyToken.length)
        if (colonIdx == -1) return null
        // Whitespace after the colon is dropped, so "fullscreen":   true still matches. Anything
        // without a true or false prefix returns null.
        val remaining = json.substring(colonIdx + 1).trimStart()
        return when {
            remaining.startsWith("true") -> true
            remaining.startsWith("false") -> false
            else -> null
        }
    }

    private fun extractStringArray(json: String, key: String): List<String> {
        val keyToken = "\"$key\""
        val keyIdx = json.indexOf(keyToken)
        if (keyIdx == -1) return emptyList()
        // The opening bracket is searched from the key position, not from a colon, and the array
        // ends at the first closing bracket after it.
        val bracketStart = json.indexOf('[', keyIdx)
        if (bracketStart == -1) return emptyList()
        val bracketEnd = json.indexOf(']', bracketStart)
        if (bracketEnd == -1) return emptyList()
        val arrStr = json.substring(bracketStart + 1, bracketEnd)
        val results = mutableListOf<String>()
        var pos = 0
        // Walks quote pairs inside the bracketed text. For example, ["main", "", "modded"] yields
        // [main, modded] because blank entries are dropped.
        while (pos < arrStr.length) {
            val qs = arrStr.indexOf('"', pos)
            if (qs == -1) break
            val qe = arrStr.indexOf('"', qs + 1)
            if (qe == -1) break
            val value = arrStr.substring(qs + 1, qe)
            if (value.isNotBlank()) results.add(value)
            pos = qe + 1
        }
        return results
    }
}
