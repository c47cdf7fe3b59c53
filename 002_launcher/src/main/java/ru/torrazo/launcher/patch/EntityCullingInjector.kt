package ru.torrazo.launcher.patch

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import ru.torrazo.launcher.util.AtomicIO

/**
 * Добавляет стойки для брони в whitelist Entity Culling (config/entityculling.json).
 *
 * Если конфига нет — создаёт его с одной записью. Идемпотентно: если стойка уже
 * в whitelist, файл не переписывается.
 */
object EntityCullingInjector {

    /** id стойки для брони. */
    const val ARMOR_STAND = "minecraft:armor_stand"

    private const val CONFIG_FILE = "entityculling.json"
    private const val WHITELIST_KEY = "entityWhitelist"

    private val json = Json { prettyPrint = true }

    /**
     * @return true если записали `ARMOR_STAND` в whitelist; false — уже там, конфиг нечитаем,
     *         whitelist не список, или любой IO-сбой (ошибки наружу не летят).
     */
    fun ensureArmorStandWhitelisted(mcDir: Path, log: (String) -> Unit = {}): Boolean {
        // The path is always <mcDir>/config/entityculling.json, whether or not the file exists
        // yet.
        val file = mcDir.resolve("config").resolve(CONFIG_FILE)
        return try {
            val root: JsonObject = if (Files.exists(file)) {
                (runCatching { json.parseToJsonElement(Files.readString(file)) }
                    .getOrNull() as? JsonObject) ?: run {
                    log("  ⚠ config/entityculling.json не читается — Entity Culling оставлен как есть")
                    // This return leaves the whole function, not just run, so an unreadable config
                    // is never overwritten.
                    return false
                }
            } else {
                // With no config file, an empty root is used and the write below creates the file
                // with only the whitelist key.
                JsonObject(emptyMap())
            }
            val list = root[WHITELIST_KEY]
            val entries: List<JsonElement> = when (list) {
                null -> emptyList()
                is JsonArray -> list
                else -> {
                    log("  ⚠ config/entityculling.json: entityWhitelist не список — Entity Culling оставлен как есть")
                    return false
                }
            }
            // Only string entries are compared. Other elements are kept as they are and never
            // count as a match.
            val already = entries.any { (it as? JsonPrimitive)?.contentOrNull == ARMOR_STAND }
            if (already) return false
            // Adding the pair to the map replaces only the whitelist key, so every other setting
            // in the config is kept.
            val updated = JsonObject(root + (WHITELIST_KEY to JsonArray(entries + JsonPrimitive(ARMOR_STAND))))
            // Writing with the atomic helper keeps a failed write from leaving a half-written
            // config.
            AtomicIO.writeStringAtomic(file, json.encodeToString(JsonObject.serializer(), updated))
            log("  ✓ Entity Culling: стойки (рюкзаки) не пропадают под низким потолком")
            true
        } catch (e: Exception) {
            log("  ⚠ Не удалось настроить Entity Culling: ${e.message}")
            false
        }
    }
}
