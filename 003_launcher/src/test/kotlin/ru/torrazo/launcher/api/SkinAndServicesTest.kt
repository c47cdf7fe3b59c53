/*
 * Tests SkinLibraryApi and LauncherServicesApi against TestServer. It covers the skin endpoints
 * using the token from TokenSession, how error replies map to failure codes, and the share, revoke
 * and profile calls of the support-report service. Registering the same route key again replaces
 * the earlier handler, which the last test uses to switch the share reply.
 */
package ru.torrazo.launcher.api

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import ru.torrazo.launcher.TestHome
import ru.torrazo.launcher.TestServer
import ru.torrazo.launcher.auth.TokenSession
import ru.torrazo.launcher.diagnostic.DiagnosticReport

class SkinAndServicesTest {
    init { TestHome.dir }
    private val skins = "/backend.example/api/launcher/skins"

    @Test fun `skin library lists, uploads and applies with the session's token`() = TestServer().use { srv ->
        TokenSession.onAuthenticated("acc", "r")
        srv.json("GET $skins") { """{"skins":[{"id":5,"name":"Knight","variant":"SLIM"}],"activeId":5,"limit":10}""" }
        srv.json("POST $skins") { """{"skin":{"id":6,"name":"Mage"}}""" }
        srv.json("POST $skins/6/apply") { """{"requestId":77}""" }
        srv.json("GET $skins/requests/77") { """{"status":"DONE","finished":true}""" }
        srv.route("GET $skins/6/png") { TestServer.Reply(200, byteArrayOf(1, 2, 3)) }
        val lib = runBlocking { SkinLibraryApi.list() }.valueOrNull()!!
        // The variant SLIM decodes to slim = true.
        assertTrue(lib.skins.single().slim)
        // The name is passed with surrounding spaces, and the upload body is later checked for the
        // name, the variant and the multipart file name skin.png.
        assertEquals(6L, runBlocking { SkinLibraryApi.upload(byteArrayOf(9), " Mage ", SkinVariant.CLASSIC) }.valueOrNull()?.id)
        assertEquals(77L, runBlocking { SkinLibraryApi.apply(6) }.valueOrNull())
        assertEquals(SkinRequestStatus("DONE", true), runBlocking { SkinLibraryApi.requestStatus(77) }.valueOrNull())
        assertArrayEquals(byteArrayOf(1, 2, 3), runBlocking { SkinLibraryApi.png(6) }.valueOrNull())
        // Every recorded call, including the PNG download, must carry the bearer header.
        assertTrue(srv.calls.all { it.headers["authorization"] == "Bearer acc" })
        val upload = srv.calls.first { it.method == "POST" && it.path == skins }.text
        assertTrue(upload.contains("Mage") && upload.contains("CLASSIC") && upload.contains("filename=\"skin.png\""))
    }

    @Test fun `skin errors carry the server's code, a bad reply is MALFORMED`() = TestServer().use { srv ->
        TokenSession.onAuthenticated("acc", "r")
        srv.json("POST $skins", 409) { """{"error":"DUPLICATE","id":"3"}""" }
        srv.json("GET $skins") { """{"skins":"nope"}""" }
        // A 200 reply with an empty body, which png must report as MALFORMED.
        srv.route("GET $skins/6/png") { TestServer.Reply(200) }
        val dup = (runBlocking { SkinLibraryApi.upload(byteArrayOf(9), "x", SkinVariant.SLIM) } as SkinApiResult.Failure).error
        // The server sends id as the string "3", and it arrives as existingId 3L.
        assertEquals(listOf("DUPLICATE", 409, 3L), listOf(dup.code, dup.httpStatus, dup.existingId))
        assertEquals("MALFORMED", (runBlocking { SkinLibraryApi.list() } as SkinApiResult.Failure).error.code)
        assertEquals("MALFORMED", (runBlocking { SkinLibraryApi.png(6) } as SkinApiResult.Failure).error.code, "empty PNG")
    }

    @Test fun `a support report is shared, then revoked`() = TestServer().use { srv ->
        val id = "ab".repeat(24)
        // One hour ahead, which share accepts. The route reads expires on each request.
        var expires = System.currentTimeMillis() + 3_600_000
        srv.json("POST /backend.example/api/launcher/support/reports", 201) { """{"success":true,"id":"$id","expiresAt":$expires}""" }
        srv.json("DELETE /backend.example/api/launcher/support/reports/$id", 404) { "{}" }
        srv.json("GET /backend.example/api/launcher/profile") { """{"success":true,"player":{"username":"Steve"}}""" }
        val shared = (runBlocking { LauncherServicesApi.share("acc", DiagnosticReport.create(null)) } as ServiceResult.Ok).value
        assertTrue(shared.url.endsWith("/$id"))
        assertTrue(srv.calls[0].text.contains("\"os\""))
        // revoke treats a 404 from DELETE as the report already being gone.
        assertEquals(ServiceResult.Ok(Unit), runBlocking { LauncherServicesApi.revoke("acc", shared) }, "404 counts as gone")
        assertEquals("DELETE", srv.calls[1].method)
        assertEquals("Steve", (runBlocking { LauncherServicesApi.profile("acc") } as ServiceResult.Ok).value.player?.username)
        // Moving expiry three days further out makes share reject the reply as Unavailable.
        expires += 3 * 86_400_000L
        assertEquals(ServiceResult.Unavailable, runBlocking { LauncherServicesApi.share("acc", DiagnosticReport.create(null)) }, "expiry too far")
        // Replaces the share route with one answering 401, which maps to Unauthorized.
        srv.json("POST /backend.example/api/launcher/support/reports", 401) { "{}" }
        assertEquals(ServiceResult.Unauthorized, runBlocking { LauncherServicesApi.share("acc", DiagnosticReport.create(null)) })
    }
}
