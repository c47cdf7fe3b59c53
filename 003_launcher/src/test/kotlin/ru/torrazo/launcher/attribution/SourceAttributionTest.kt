/*
 * Tests how SourceAttribution picks the server address. A label claimed from the backend is saved
 * to a file and becomes a subdomain. No claim, or a label whose host does not resolve, gives the
 * default play address.
 */
package ru.torrazo.launcher.attribution

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.torrazo.launcher.TestServer
import java.nio.file.Path

class SourceAttributionTest {
    @TempDir lateinit var dir: Path

    @Test fun `the claimed label becomes the play address and is asked only once`() = TestServer().use { srv ->
        srv.json("POST /backend.example/api/launcher/attr/claim") { """{"success":true,"label":"stream1"}""" }
        val file = dir.resolve("attribution.json")
        // dnsAlive replaces the real DNS check; returning true accepts every host, so only the
        // claim decides the address.
        val addr = { runBlocking { SourceAttribution.serverAddress(false, true, file = file, dnsAlive = { true }) } }
        assertEquals("stream1.alterarpg.ru", addr())
        assertEquals("stream1.alterarpg.ru", addr())
        // One request in total shows that the second call read the label back from the attribution
        // file instead of claiming again.
        assertEquals(1, srv.calls.size)
    }

    @Test fun `no claim and a label missing from DNS give the play address`() = TestServer().use { srv ->
        val addr = runBlocking {
            // Only hosts starting with "play." count as resolving, so a label host would be
            // rejected even if a claim succeeded.
            SourceAttribution.serverAddress(false, true, file = dir.resolve("a.json"), dnsAlive = { it.startsWith("play.") })
        }
        assertEquals("play.alterarpg.ru", addr)
        assertEquals("POST", srv.calls.single().method, "asked (404), will ask again")
    }
}
