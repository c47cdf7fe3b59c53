package ru.torrazo.launcher.feed

import io.ktor.client.HttpClient
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import ru.torrazo.launcher.api.HttpEngine
import ru.torrazo.launcher.util.AtomicIO

/** News and site-hub feed. A failed retrieval or a non-https url yields null / a
 *  dropped entry — the launcher never blocks or breaks on the feed. */
object SiteFeed {
    const val URL_PROPERTY = "altera.feed.url"
    const val DEFAULT_URL = "https://www.feed-site.example/api/launcher/feed/"

    private const val FETCH_TIMEOUT_MS = 12_000L
    // Bodies longer than this are refused before they reach JSON parsing.
    private const val MAX_BYTES = 2 * 1024 * 1024

    /** `altera.feed.url` overrides the endpoint (e.g. a `file://` fixture to exercise
     *  the network-free path); unset or blank resolves to [DEFAULT_URL]. */
    val url: String
        get() = System.getProperty(URL_PROPERTY)?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_URL

    /** Feed cache file under the user's home directory. */
    val cacheFile: Path
        get() = Path.of(System.getProperty("user.home"), ".altera-launcher", "feed.json")

    /** Fetch + parse, writing the cache on success (`file:` urls skip the cache
     *  write); any failure falls back to the cached snapshot (flagged
     *  [FeedSnapshot.offline]); total failure = null. */
    suspend fun load(
        client: HttpClient = HttpEngine.client,
        url: String = SiteFeed.url,
        file: Path = cacheFile,
        now: () -> Long = System::currentTimeMillis,
    ): FeedSnapshot? {
        val fresh = fetch(client, url)
        if (fresh != null) {
            // The timestamp is taken once and shared by the cache and the snapshot so both report
            // the same fetch time.
            val at = now()
            // A file: fixture must not overwrite the real cache, otherwise later offline starts
            // would show fixture data.
            if (!isFileUrl(url)) writeCache(file, CachedFeed(at, fresh))
            return FeedSnapshot(feed = fresh, fetchedAt = at, offline = false)
        }
        return cached(file)
    }

    /** Cache-only snapshot (offline-fallback surface); null when absent/unreadable. */
    fun cached(file: Path = cacheFile): FeedSnapshot? = try {
        if (Files.exists(file)) {
            val c = HttpEngine.json.decodeFromString(CachedFeed.serializer(), Files.readString(file))
            // Cached content is sanitized again on read, so a hand-edited cache file cannot bring
            // back non-https URLs.
            FeedSnapshot(feed = sanitize(c.feed), fetchedAt = c.fetchedAt, offline = true)
        } else {
            null
        }
    } catch (e: Exception) {
        // Any decode or read error counts as no cache rather than failing the launcher.
        null
    }

    /** Parse an endpoint body through the shared JSON config, sanitized (https-only
     *  url whitelist — no arbitrary scheme survives retrieval). Null on malformed or
     *  oversized input. */
    fun parse(body: String): LauncherFeed? = try {
        // The length check counts UTF-16 chars, not bytes, so the limit is only approximate for
        // non-ASCII bodies; a body not starting with "{" is rejected without decoding.
        if (body.length > MAX_BYTES || !body.trimStart().startsWith("{")) null
        else sanitize(HttpEngine.json.decodeFromString(LauncherFeed.serializer(), body))
    } catch (e: Exception) {
        null
    }

    private suspend fun fetch(client: HttpClient, url: String): LauncherFeed? = try {
        // A timeout yields a null body rather than an exception, so a slow endpoint also ends in
        // the cache fallback.
        val body = withTimeoutOrNull(FETCH_TIMEOUT_MS) { fetchBody(url, client) }
        body?.let(::parse)
    } catch (ce: CancellationException) {
        // Rethrown before the generic catch so a cancelled load stops instead of being turned into
        // a null feed and a cache fallback.
        throw ce
    } catch (e: Exception) {
        null
    }

    /**
     * Case-insensitive so "FILE:" urls are treated the same way in fetch and in the cache-skip
     * check.
     */
    internal fun isFileUrl(url: String): Boolean = url.startsWith("file:", ignoreCase = true)

    private fun writeCache(file: Path, cached: CachedFeed) {
        try {
            // The parent directory may not exist on first run; creating it first lets the atomic
            // write succeed.
            Files.createDirectories(file.parent)
            AtomicIO.writeStringAtomic(file, HttpEngine.json.encodeToString(CachedFeed.serializer(), cached))
        } catch (e: Throwable) {
            // best-effort cache: a full/read-only disk must not take a fresh feed with it.
        }
    }

    /** https-or-absent: anything else (http, javascript:, data:, weird schemes) is
     *  dropped at the retrieval boundary — player-facing URLs opened in a browser
     *  are never arbitrary-scheme. */
    internal fun https(u: String?): String? {
        val t = u?.trim()
        return t?.takeIf { it.startsWith("https://", ignoreCase = true) && it.length > 8 }
    }

    // Instagram social entries are filtered out, by id and by url (an instagr.am link
    // under another id); the remaining socials keep only https urls.
    internal fun sanitize(f: LauncherFeed): LauncherFeed = f.copy(
        changes = f.changes.map { it.copy(url = https(it.url)) },
        wiki = f.wiki.map { it.copy(url = https(it.url)) },
        classes = f.classes.map {
            it.copy(imageUrl = https(it.imageUrl), emblemUrl = https(it.emblemUrl), url = https(it.url))
        },
        bosses = f.bosses.map {
            it.copy(imageUrl = https(it.imageUrl), emblemUrl = https(it.emblemUrl), url = https(it.url))
        },
        showcase = f.showcase.map { it.copy(imageUrl = https(it.imageUrl), url = https(it.url)) },
        socials = f.socials
            .filterNot { it.id.equals("instagram", ignoreCase = true) || (it.url ?: "").contains("instagr", ignoreCase = true) }
            .mapNotNull { s -> https(s.url)?.let { s.copy(url = it) } },
        creators = f.creators?.let { it.copy(url = https(it.url)) },
        mapUrl = https(f.mapUrl),
    )
}
