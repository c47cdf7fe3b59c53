/*
 * Tests AlteraApi against TestServer routes under /backend.example: bearer-authenticated join
 * tickets, signature-checked modpacks, status reads that return null on bad input, and
 * fire-and-forget reports. Route lambdas read captured variables on every request, which lets one
 * route serve a good reply and then a bad one.
 */
package ru.torrazo.launcher.api

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import ru.torrazo.launcher.TestHome
import ru.torrazo.launcher.TestServer
import ru.torrazo.launcher.edSign

class AlteraApiTest {
    init { TestHome.dir }

    @Test fun `join ticket is fetched with the bearer token`() = TestServer().use { srv ->
        srv.route("POST /backend.example/api/launcher/join-ticket") { c ->
            val ok = c.headers["authorization"] == "Bearer acc"
            // With any other header, success is false and the ticket blank, which fetchJoinTicket
            // turns into null.
            TestServer.Reply(200, """{"success":$ok,"ticket":"${if (ok) "T-1" else ""}"}""".toByteArray(), mapOf("Content-Type" to "application/json"))
        }
        assertEquals("T-1", runBlocking { AlteraApi.fetchJoinTicket("acc") })
        assertNull(runBlocking { AlteraApi.fetchJoinTicket("other") }, "a blank ticket is no ticket")
    }

    @Test fun `signed modpack is accepted only with a valid signature`() = TestServer().use { srv ->
        val spec = """{"name":"Altera","mcVersion":"1.21.1","mods":[{"projectId":"P1","slug":"sodium","version":"0.6"}]}"""
        var sig = edSign(spec.toByteArray())
        // JsonPrimitive(spec) embeds the spec as an escaped JSON string, and the signature covers
        // exactly the spec's bytes.
        srv.json("GET /backend.example/api/launcher/modpack/signed") { """{"modpack":${JsonPrimitive(spec)},"signature":"$sig"}""" }
        val pack = runBlocking { AlteraApi.fetchModpack() }!!
        assertEquals("1.21.1", pack.mcVersion)
        assertEquals("0.6", pack.mods.single().pinnedVersion)
        // The route rereads sig, so the next fetch receives a signature over different bytes and
        // must be rejected.
        sig = edSign("tampered".toByteArray())
        assertNull(runBlocking { AlteraApi.fetchModpack() })
    }

    @Test fun `world info is read, and malformed JSON or an error status gives null`() = TestServer().use { srv ->
        var body = """{"success":true,"pulse":{"online":true,"players":3,"maxPlayers":50}}"""
        srv.json("GET /backend.example/api/pulse") { body }
        srv.json("GET /backend.example/api/koth") { """{"success":true,"points":[]}""" }
        assertEquals(3, runBlocking { AlteraApi.getServerStatus() }?.players)
        assertEquals(emptyList<Any>(), runBlocking { AlteraApi.getKoth() })
        // The same route now returns unparsable text.
        body = "{not json"
        assertNull(runBlocking { AlteraApi.getServerStatus() })
        // No route is registered for the version endpoint, so TestServer answers 404.
        assertNull(runBlocking { AlteraApi.checkUpdate() }, "404 from the version endpoint")
    }

    @Test fun `ping and error reports go out under their wire names`() = TestServer().use { srv ->
        srv.json("POST /backend.example/api/launcher/ping") { "{}" }
        srv.json("POST /backend.example/api/launcher/error") { "{}" }
        AlteraApi.ping()
        AlteraApi.reportError(1203, "stack trace")
        // ping and reportError are not awaited, so this loop polls for both requests for up to 60
        // seconds.
        val deadline = System.currentTimeMillis() + 60_000
        while (srv.calls.size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // Keying by path checks each endpoint's body separately, whatever order the requests
        // arrived in.
        val sent = srv.calls.associate { it.path to Json.parseToJsonElement(it.text).jsonObject }
        val ping = sent.getValue("/backend.example/api/launcher/ping")
        assertEquals(setOf("install_id", "version", "os", "arch"), ping.keys)
        val err = sent.getValue("/backend.example/api/launcher/error")
        assertEquals("1203", err["code"]!!.jsonPrimitive.content)
        // Both reports must carry the same install_id.
        assertEquals(ping["install_id"], err["install_id"])
        assertFalse(err.containsKey("context"), "the context stays local")
    }
}
