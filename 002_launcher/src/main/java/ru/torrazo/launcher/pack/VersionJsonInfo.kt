package ru.torrazo.launcher.pack

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import ru.torrazo.launcher.model.LoaderType

/** Результат разбора version.json любого загрузчика. */
data class VersionJsonInfo(
    val id: String,
    val mcVersion: String?,
    val loader: LoaderType,
    val loaderVersion: String?,
    val optifine: Boolean = false,
    /** Название загрузчика, неизвестного launcher-core (LiteLoader/Rift). */
    val unknownLoader: String? = null,
) {
    companion object {

        // Версия Minecraft в тексте/координате: «1.20.1», «26.1.1-pre». Границы строгие:
        // «jdk.1.18-fabric-1.0.jar» не должен вовсе сработать.
        private val MC_IN_TEXT =
            Regex("(?<![\\d.])(1\\.\\d{1,2}(?:\\.\\d{1,2})?|[2-9]\\d\\.\\d{1,2}(?:\\.\\d{1,2})?)(?![\\d.])")

        /**
         * Returns null when the text is not a JSON object or has no non-blank string "id"; the
         * other fields only degrade to null or VANILLA.
         */
        fun parse(text: String): VersionJsonInfo? {
            val root = runCatching { Mrpack.json.parseToJsonElement(text).jsonObject }.getOrNull()
                ?: return null
            val id = root.str("id") ?: return null
            val libs = (root["libraries"] as? JsonArray).orEmpty()
                .mapNotNull { (it as? JsonObject)?.str("name") }
            val gameArgs = gameArguments(root)

            // Неизвестный загрузчик (LiteLoader/Rift рядом с Forge) пишется отдельно
            // и не затирает распознанный Forge/NeoForge.
            var loader = LoaderType.VANILLA
            var loaderVersion: String? = null
            var optifine = false
            var unknownLoader: String? = null

            for (coord in libs) {
                val parts = coord.split(':')
                // Coordinates with fewer than three colon-separated parts carry no version and are
                // skipped; a fourth part (classifier) is ignored by the destructuring.
                if (parts.size < 3) continue
                val (group, artifact, version) = parts
                when {
                    group == "net.fabricmc" && artifact == "fabric-loader" -> {
                        loader = LoaderType.FABRIC; loaderVersion = version
                    }
                    group == "org.quiltmc" && artifact == "quilt-loader" -> {
                        loader = LoaderType.QUILT; loaderVersion = version
                    }
                    group == "net.neoforged" && artifact == "neoforge" -> {
                        loader = LoaderType.NEOFORGE; loaderVersion = version
                    }
                    // NeoForge-артефакт бывает вида net.neoforged:forge:<mc>-<version>;
                    // уже найденный net.neoforged:neoforge при этом не перезаписывается
                    group == "net.neoforged" && artifact == "forge" -> if (loader != LoaderType.NEOFORGE) {
                        loader = LoaderType.NEOFORGE; loaderVersion = forgeVersionPart(version)
                    }
                    // Forge берётся, только если загрузчик ещё не найден;
                    // решающий сигнал ищем ниже в game-аргументах
                    group == "net.minecraftforge" && (artifact == "forge" || artifact == "fmlloader")
                        && loader == LoaderType.VANILLA -> {
                        loader = LoaderType.FORGE; loaderVersion = forgeVersionPart(version)
                    }
                    // Any group equal to "optifine" in any case sets the flag, whatever the
                    // artifact.
                    group.equals("optifine", ignoreCase = true) -> optifine = true
                    group == "com.mumfrey" && artifact == "liteloader" -> unknownLoader = "LiteLoader"
                    group == "org.dimdev" && artifact == "rift" -> unknownLoader = "Rift"
                }
            }

            // Решающий сигнал — game-аргументы: --fml.forgeVersion для Forge,
            // --fml.neoForgeVersion для NeoForge; они важнее координат библиотек.
            val neoForgeArg = argValue(gameArgs, "--fml.neoForgeVersion")
            // The NeoForge argument wins over everything found in libraries, including Fabric or
            // Quilt.
            if (neoForgeArg != null) {
                loader = LoaderType.NEOFORGE; loaderVersion = neoForgeArg
            }
            // Skipped once NeoForge is known, so a leftover --fml.forgeVersion cannot downgrade it
            // to Forge.
            if (loader != LoaderType.NEOFORGE) {
                argValue(gameArgs, "--fml.forgeVersion")?.let { forgeArg ->
                    loader = LoaderType.FORGE; loaderVersion = forgeArg
                }
            }

            // Версия MC: аргумент --fml.mcVersion → inheritsFrom → jar → скачанный клиент
            // (тогда сам id и есть версия MC) → шаблон в тексте id.
            val mcVersion = argValue(gameArgs, "--fml.mcVersion")
                ?: root.str("inheritsFrom")
                ?: root.str("jar")
                ?: run {
                    // A version.json with its own client download is a vanilla version, so its id
                    // is the Minecraft version.
                    val downloads = root["downloads"] as? JsonObject
                    if (downloads?.containsKey("client") == true) id else null
                }
                ?: MC_IN_TEXT.find(id)?.value

            return VersionJsonInfo(
                id = id,
                mcVersion = mcVersion,
                loader = loader,
                loaderVersion = loaderVersion,
                optifine = optifine,
                unknownLoader = unknownLoader,
            )
        }

        /** Координатная/game-аргументная версия Forge бывает сборной: «1.20.1-47.2.0-universal»
         *  (MC-Forge) → нужна средняя 47.2.0; NeoForge «1.21.1-21.1.x» → вторая. */
        internal fun forgeVersionPart(version: String): String {
            val parts = version.split('-')
            return when {
                parts.size >= 3 -> parts[1]
                // The MC check keeps two-part versions like "47.2.0-beta" whole instead of
                // returning "beta".
                parts.size == 2 && MC_IN_TEXT.matches(parts[0]) -> parts[1]
                else -> version
            }
        }

        // Все game-аргументы: современный формат arguments.game (берутся только строки,
        // {rules,value}-объекты пропускаются) плюс legacy minecraftArguments, разбитые по пробелам.
        private fun gameArguments(root: JsonObject): List<String> {
            val modern = (root["arguments"] as? JsonObject)
                ?.get("game")
                ?.let { it as? JsonArray }
                ?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
                .orEmpty()
            // Splitting on single spaces keeps empty strings from repeated spaces; argValue would
            // then return an empty value.
            val legacy = root.str("minecraftArguments")?.split(' ').orEmpty()
            return modern + legacy
        }

        // Значение аргумента «--ключ значение»: элемент, следующий за ключом.
        private fun argValue(gameArgs: List<String>, key: String): String? {
            val i = gameArgs.indexOf(key)
            // A key at the very end yields null rather than throwing.
            return if (i >= 0) gameArgs.getOrNull(i + 1) else null
        }
    }
}

/**
 * Non-string primitives such as numbers and blank strings are both treated as absent.
 */
internal fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }

/**
 * Accepts numbers and numeric strings alike; anything unparsable gives null.
 */
internal fun JsonObject.long(key: String): Long? =
    (this[key] as? JsonPrimitive)?.content?.toLongOrNull()

internal fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
