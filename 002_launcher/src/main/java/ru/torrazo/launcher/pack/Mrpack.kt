package ru.torrazo.launcher.pack

import java.net.URI
import java.nio.file.Path
import java.util.Locale
import java.util.zip.ZipFile
import kotlinx.serialization.json.Json
import ru.torrazo.launcher.model.LoaderType

/**
 * Парсинг и безопасность распаковки формата `.mrpack` (Modrinth).
 *
 * Разбор индекса, определение загрузчика, фильтрация «только клиент»
 * и проверки безопасности (path-traversal, хост загрузки).
 */
object Mrpack {

    const val INDEX = "modrinth.index.json"
    const val OVERRIDES = "overrides/"
    const val CLIENT_OVERRIDES = "client-overrides/"

    /** Лимит на размер индекса. */
    private const val INDEX_MAX_BYTES = 8L * 1024 * 1024

    /** Хосты, с которых разрешено скачивать. */
    val ALLOWED_HOSTS: Set<String> = setOf(
        "cdn.modrinth.com",
        "github.com",
        "raw.githubusercontent.com",
        "gitlab.com",
    )

    val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
        explicitNulls = false
        prettyPrint = true
    }

    fun parseIndex(text: String): MrpackIndex = json.decodeFromString(MrpackIndex.serializer(), text)

    /** Читает индекс из `.mrpack` (zip). */
    fun readIndex(zip: Path): MrpackIndex {
        ZipFile(zip.toFile()).use { zf ->
            val entry = zf.getEntry(INDEX)
                ?: throw IllegalArgumentException("В файле нет $INDEX — это не сборка Modrinth")
            // ZipEntry.size is -1 when the size is unknown; that value fails the range check, so
            // such an index is rejected.
            require(entry.size in 0..INDEX_MAX_BYTES) { "$INDEX слишком большой" }
            // readNBytes caps the read at 8 MiB even if the declared size is wrong; any excess is
            // dropped and the JSON then fails to parse.
            val text = zf.getInputStream(entry)
                .use { it.readNBytes(INDEX_MAX_BYTES.toInt()) }
                .toString(Charsets.UTF_8)
            return parseIndex(text)
        }
    }

    /**
     * Определяет тип загрузчика и его версию из `dependencies` индекса.
     * Возвращаем и `LoaderType`, и «сырую» версию.
     */
    fun loaderOf(dependencies: Map<String, String>): Pair<LoaderType, String?> = when {
        "fabric-loader" in dependencies -> LoaderType.FABRIC to dependencies["fabric-loader"]
        "quilt-loader" in dependencies -> LoaderType.QUILT to dependencies["quilt-loader"]
        "neoforge" in dependencies -> LoaderType.NEOFORGE to dependencies["neoforge"]
        "forge" in dependencies -> LoaderType.FORGE to dependencies["forge"]
        else -> LoaderType.VANILLA to null
    }

    /** Ключ загрузчика в `dependencies` mrpack. */
    fun dependencyKey(loader: LoaderType): String? = when (loader) {
        LoaderType.VANILLA -> null
        LoaderType.FABRIC -> "fabric-loader"
        LoaderType.QUILT -> "quilt-loader"
        LoaderType.FORGE -> "forge"
        LoaderType.NEOFORGE -> "neoforge"
    }

    /** Нужен ли файл клиенту: false только при `client = unsupported`. */
    fun isForClient(file: MrpackFile): Boolean = file.env?.client != "unsupported"

    /**
     * Безопасно разрешает путь из индекса относительно [gameDir].
     * Возвращает null, если путь пытается выйти за пределы (`../`, абсолютный, со схемой).
     */
    fun safeResolve(gameDir: Path, relative: String): Path? {
        val rel = relative.replace('\\', '/').trim()
        // A colon rejects drive letters ("C:foo") and URI schemes; backslashes are already turned
        // into '/', so "\\server" also fails the leading-slash check.
        if (rel.isEmpty() || rel.startsWith("/") || rel.contains(':')) return null
        // Segments are checked before normalize(): a literal ".." is refused even when it would
        // still land inside gameDir, e.g. "mods/../config".
        if (rel.split('/').any { it == ".." }) return null
        val base = gameDir.toAbsolutePath().normalize()
        val target = base.resolve(rel).normalize()
        // The prefix test runs on normalized paths, so it compares whole path components;
        // resolving to gameDir itself ("." or "./") is refused, because a file cannot replace the
        // directory.
        return if (target.startsWith(base) && target != base) target else null
    }

    /** Разрешён ли хост URL загрузки файла (только https и хосты из [ALLOWED_HOSTS]). */
    fun isAllowedUrl(url: String): Boolean {
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        // A URI without a scheme gives null, and equals on null returns false, so relative URLs
        // are rejected.
        if (!uri.scheme.equals("https", ignoreCase = true)) return false
        val host = uri.host ?: return false
        // Only exact hosts match: subdomains and any userinfo are not accepted.
        return host.lowercase(Locale.ROOT) in ALLOWED_HOSTS
    }
}
