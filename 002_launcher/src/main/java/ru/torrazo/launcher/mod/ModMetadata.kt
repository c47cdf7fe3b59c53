/*
 * Reads a mod jar's display metadata (name, version and PNG icon bytes) without loading the mod.
 * read opens the zip, and findMeta tries fabric.mod.json, then quilt.mod.json, then
 * neoforge.mods.toml or mods.toml; the first descriptor that yields a Meta wins. The Meta's icon
 * path, with leading slashes removed, is loaded through readIcon. Forge version placeholders are
 * filled from the manifest's Implementation-Version, and clean turns versions that still hold "${"
 * into null. Any exception while reading makes read return null.
 */
package ru.torrazo.launcher.mod

import java.nio.file.Path
import java.util.jar.Attributes
import java.util.jar.Manifest
import java.util.zip.ZipFile
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

object ModMetadata {

    class Info(val name: String?, val version: String?, val icon: ByteArray?)

    data class Meta(
        val id: String? = null,
        val name: String? = null,
        val version: String? = null,
        // путь иконки внутри jar
        val iconPath: String? = null,
    )

    /**
     * Icon size cap of 1 MiB (1024 × 1024 bytes), checked against the entry header and again as
     * the read limit.
     */
    private const val MAX_ICON_BYTES = 1_048_576L
    /**
     * First four bytes of the standard PNG signature, compared with the start of the icon data.
     */
    private val PNG_MAGIC = byteArrayOf(
        0x89.toByte(), 0x50, 0x4E, 0x47,
    )

    /**
     * Returns null when the jar can't be opened, when parsing throws or when no descriptor is
     * found; a missing or rejected icon only leaves icon null.
     */
    fun read(jar: Path): Info? = runCatching {
        ZipFile(jar.toFile()).use { zip ->
            val meta = findMeta(zip) ?: return@use null
            val icon = meta.iconPath?.trimStart('/')?.let { path -> readIcon(zip, path) }
            Info(name = meta.name, version = meta.version, icon = icon)
        }
    }.getOrNull()

    private fun findMeta(zip: ZipFile): Meta? {
        // If fabric.mod.json parses as a JSON object, it wins even when its fields are empty, so
        // Quilt and Forge descriptors are not consulted.
        readText(zip, "fabric.mod.json")?.let { parseFabric(it) }?.let { return it }
        readText(zip, "quilt.mod.json")?.let { parseQuilt(it) }?.let { return it }
        val toml = readText(zip, "META-INF/neoforge.mods.toml")
            ?: readText(zip, "META-INF/mods.toml") ?: return null
        // Passed as a lambda so the manifest is opened only when the version actually contains the
        // jarVersion placeholder.
        return parseForgeToml(toml) { manifestVersion(zip) }
    }

    private fun readIcon(zip: ZipFile, path: String): ByteArray? {
        val entry = zip.getEntry(path) ?: return null
        // A size of -1 (unknown in the zip header) is rejected here, unlike in readText.
        if (entry.size <= 0 || entry.size > MAX_ICON_BYTES) return null
        val bytes = zip.getInputStream(entry).use { it.readNBytes(MAX_ICON_BYTES.toInt()) }
        // отбрасываем не-PNG
        if (bytes.size <= PNG_MAGIC.size || !PNG_MAGIC.indices.all { bytes[it] == PNG_MAGIC[it] }) return null
        return bytes
    }

    // --- Fabric: { "id", "version", "icon": "..." | {"64":"..."} }
    internal fun parseFabric(json: String): Meta? {
        // Malformed JSON or a non-object root gives null, letting findMeta fall through to Quilt.
        val root = runCatching { lenientJson.parseToJsonElement(json).jsonObject }.getOrNull() ?: return null
        return Meta(
            id = root.str("id"),
            name = root.str("name") ?: root.str("id"),
            version = clean(root.str("version")),
            iconPath = icon(root["icon"]),
        )
    }

    // --- Quilt: { "quilt_loader": { "id", "version", "metadata": { "name", "icon" } } }
    internal fun parseQuilt(json: String): Meta? {
        val quilt = runCatching {
            // A missing or non-object quilt_loader makes the whole descriptor count as absent.
            lenientJson.parseToJsonElement(json).jsonObject["quilt_loader"] as? JsonObject
        }.getOrNull() ?: return null
        val meta = quilt["metadata"] as? JsonObject
        return Meta(
            id = quilt.str("id"),
            name = meta?.str("name") ?: quilt.str("id"),
            version = clean(quilt.str("version")),
            iconPath = icon(meta?.get("icon")),
        )
    }

    // icon: либо путь-строка, либо объект {"размер": "путь"} — берём ближайшую к 64
    private fun icon(el: JsonElement?): String? = when (el) {
        is JsonPrimitive -> el.contentOrNull?.takeIf { it.isNotBlank() }
        is JsonObject -> el.entries
            .mapNotNull { (k, v) ->
                val size = k.toIntOrNull() ?: return@mapNotNull null
                (v as? JsonPrimitive)?.contentOrNull?.let { size to it }
            }
            .filter { it.first >= 32 }
            .minByOrNull { abs(it.first - 64) }?.second
            ?: el.entries.mapNotNull { (k, v) ->
                val s = k.toIntOrNull() ?: return@mapNotNull null
                (v as? JsonPrimitive)?.contentOrNull?.let { s to it }
            }.maxByOrNull { it.first }?.second
        else -> null
    }

    /**
     * Tolerates comments, trailing commas and unquoted strings, which hand-written mod descriptors
     * often contain.
     */
    private val lenientJson = Json { isLenient = true; ignoreUnknownKeys = true; allowComments = true; allowTrailingComma = true }

    // --- Forge (mods.toml / neoforge.mods.toml): секции [[mods]] / [[dependencies.*]].
    // Минимальный парсер ровно под это (корневой logoFile + первый [[mods]]: modId/displayName/version/logoFile).
    internal fun parseForgeToml(toml: String, jarVersion: () -> String? = { null }): Meta? {
        val root = mutableMapOf<String, String>()
        var modSection: MutableMap<String, String>? = null
        var section = "" // "" root, "mods", "other"
        // Only the first [[mods]] table is captured; a second [[mods]] header switches to "other",
        // so its keys are ignored.
        var modsSeen = false
        val lines = toml.lines()
        var i = 0
        while (i < lines.size) {
            val line = stripComment(lines[i]).trim()
            i++
            if (line.isEmpty()) continue
            if (line.startsWith("[")) {
                // "[[mods]]" becomes "mods"; a single-bracket "[mods]" fails the "[[" check and is
                // treated as "other".
                val header = line.trim('[', ']', ' ')
                section = when {
                    line.startsWith("[[") && header == "mods" -> {
                        if (!modsSeen) { modSection = mutableMapOf(); modsSeen = true; "mods" } else "other"
                    }
                    else -> "other"
                }
                continue
            }
            val eq = line.indexOf('=')
            // Skips lines with no '=' or an empty key.
            if (eq <= 0) continue
            val key = line.substring(0, eq).trim().trim('"')
            var raw = line.substring(eq + 1).trim()
            // многострочные триплые строки: """...""" или '''...'''
            val triple = listOf("\"\"\"", "'''").firstOrNull { q -> raw.startsWith(q) && raw.indexOf(q, 3) < 0 }
            if (triple != null) {
                val buf = StringBuilder(raw)
                while (i < lines.size) {
                    val next = lines[i]; i++
                    buf.append('\n').append(next)
                    if (next.contains(triple)) break
                }
                raw = buf.toString()
            }
            // Arrays, inline tables and unterminated strings are skipped.
            val value = tomlValue(raw) ?: continue
            when (section) {
                "" -> root[key] = value
                "mods" -> modSection?.put(key, value)
            }
        }
        val mod = modSection ?: return null
        // For example "${file.jarVersion}" with Implementation-Version 1.4.2 gives "1.4.2";
        // without a manifest version the placeholder stays, and clean then returns null.
        val version = mod["version"]?.let {
            if ("\${file.jarVersion}" in it) jarVersion()?.let { jv -> it.replace("\${file.jarVersion}", jv) } else it
        }
        return Meta(
            id = mod["modId"],
            name = mod["displayName"] ?: mod["modId"],
            version = clean(version),
            iconPath = mod["logoFile"] ?: root["logoFile"],
        )
    }

    // извлекает значение: "строка", '''многострочная''', true/123 как есть; массивы/таблицы — не берём
    private fun tomlValue(raw: String): String? {
        // Triple quotes are tried first: for """abc""", checking a single " first would find the
        // closer at index 1 and yield an empty body.
        for (q in listOf("\"\"\"", "'''", "\"", "'")) {
            if (raw.startsWith(q)) {
                val end = raw.indexOf(q, startIndex = q.length)
                if (end < 0) return null
                val body = raw.substring(q.length, end)
                // Only double-quoted strings get \" and \\ unescaped; single-quoted bodies are
                // returned as they are.
                return (if (q == "\"") body.replace("\\\"", "\"").replace("\\\\", "\\") else body).trim()
            }
        }
        val bare = raw.trim()
        if (bare.isEmpty() || bare.startsWith("[") || bare.startsWith("{")) return null
        return bare
    }

    // срезает комментарий #, но не внутри строк
    private fun stripComment(line: String): String {
        // Holds the quote character of the open string, so a '#' inside "a#b" is kept and a '"'
        // inside single quotes does not end the string.
        var quote: Char? = null
        for (i in line.indices) {
            val c = line[i]
            when {
                quote != null && c == quote -> quote = null
                quote == null && (c == '"' || c == '\'') -> quote = c
                quote == null && c == '#' -> return line.substring(0, i)
            }
        }
        return line
    }

    // Implementation-Version из META-INF/MANIFEST.MF
    private fun manifestVersion(zip: ZipFile): String? = runCatching {
        // This return exits manifestVersion itself, because runCatching is inline.
        val entry = zip.getEntry("META-INF/MANIFEST.MF") ?: return null
        zip.getInputStream(entry).use {
            Manifest(it).mainAttributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION)
        }
    }.getOrNull()?.trim()?.ifEmpty { null }

    /**
     * Non-primitive, null and blank values all become null.
     */
    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull?.trim()?.ifEmpty { null }

    /**
     * Trims the string and rejects any value that still contains an unresolved ${...} template.
     */
    private fun clean(s: String?): String? = s?.trim()?.takeIf { it.isNotEmpty() && "\${" !in it }

    /**
     * Descriptor size cap of 512 KiB.
     */
    private const val MAX_DESCRIPTOR_BYTES = 512L * 1024

    private fun readText(zip: ZipFile, name: String): String? {
        val entry = zip.getEntry(name) ?: return null
        // Entries of unknown size (-1) are allowed; readNBytes below still limits them to the cap,
        // so an oversized one is cut off rather than rejected.
        if (entry.size !in 0..MAX_DESCRIPTOR_BYTES && entry.size != -1L) return null
        return zip.getInputStream(entry).use { String(it.readNBytes(MAX_DESCRIPTOR_BYTES.toInt()), Charsets.UTF_8) }
    }
}
