/*
 * Tests SiteFeed.load against a TestServer route and a file URL. A good reply is sanitised and
 * written to the cache file. An error status or an unparsable body falls back to the cached feed,
 * which keeps its original fetch time. A file URL is read directly and leaves no cache behind.
 */
package ru.torrazo.launcher.feed

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.torrazo.launcher.TestServer
import java.nio.file.Files
import java.nio.file.Path

class SiteFeedTest {
    @TempDir lateinit var dir: Path

    private val feed = """{"feedVersion":2,"changes":[{"id":"c1","title":"Сезон","period":{"from":"05-01"},"url":"http://x",
        "items":[{"title":"Боссы","text":"новые"}]}],"creators":{"text":"Сайт: Студия","url":"https://studio.example"},"socials":[{"id":"vk","name":"VK","url":"https://vk.com/a"}]}"""

    @Test fun `the feed is fetched, sanitised and cached, and an error reply falls back to the cache`() = TestServer().use { srv ->
        var status = 200
        var body = feed
        srv.route("GET /www.feed-site.example/api/launcher/feed/") { TestServer.Reply(status, body.toByteArray()) }
        val cache = dir.resolve("feed.json")
        // now is fixed at 1000 so the fetch time saved with the cache can be checked after the
        // fallback.
        val fresh = runBlocking { SiteFeed.load(file = cache, now = { 1000L }) }!!
        assertFalse(fresh.offline)
        val change = fresh.feed.changes.single()
        assertEquals(FeedChangeItem("Боссы", "новые"), change.items.single())
        // The change item's link starts with http, not https, so sanitising removes it.
        assertNull(change.url, "non-https links are dropped")
        assertEquals(FeedCreators("Сайт: Студия", "https://studio.example"), fresh.feed.creators)
        // An error status with a JSON body must not replace the good cache.
        status = 404; body = """{"error":"not found"}"""
        val offline = runBlocking { SiteFeed.load(file = cache) }!!
        assertTrue(offline.offline)
        // The fallback reports the time of the last good fetch, 1000, not the time of this failed
        // request.
        assertEquals(1000L, offline.fetchedAt)
        assertEquals(fresh.feed, offline.feed)
        status = 200; body = "{broken"
        assertEquals(fresh.feed, runBlocking { SiteFeed.load(file = cache) }?.feed)
        // After both failed fetches the cache file still holds the good feed.
        assertTrue(Files.readString(cache).contains("Боссы"))
    }

    @Test fun `a file url is read from disk and never cached`() {
        val fixture = Files.writeString(dir.resolve("fixture.json"), feed)
        val cache = dir.resolve("feed.json")
        val snap = runBlocking { SiteFeed.load(url = fixture.toUri().toString(), file = cache) }
        assertEquals("Сезон", snap?.feed?.changes?.single()?.title)
        // Loading from a file URL writes nothing, so the cache file stays absent and cached()
        // finds nothing.
        assertFalse(Files.exists(cache))
        assertNull(SiteFeed.cached(cache))
    }
}
