/*
 * Tests the Modrinth clients against TestServer routes under /api.modrinth.com. It covers hit
 * decoding and facets in ModrinthCatalog.search, how that call fails compared with
 * ModrinthApi.search, and version and dependency selection in ModrinthApi.
 */
package ru.torrazo.launcher.api

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import ru.torrazo.launcher.TestServer
import java.net.URLDecoder

class ModrinthTest {
    /**
     * Builds one version-file entry with sha512 "h-<name>" and size 42, so the file that gets
     * chosen can be identified.
     */
    private fun file(name: String, primary: Boolean) =
        """{"url":"https://cdn.modrinth.com/$name","filename":"$name","hashes":{"sha512":"h-$name","sha1":"x"},"primary":$primary,"size":42}"""

    @Test fun `catalog search decodes Modrinth hits with the facets it was given`() = TestServer().use { srv ->
        srv.json("GET /api.modrinth.com/v2/search") {
            """{"hits":[{"project_id":"AANobbMI","slug":"sodium","title":"Sodium","description":"fast","icon_url":"https://cdn/i.png","downloads":9,"categories":["fabric"],"author":"jelly","extra":1}],"total_hits":1}"""
        }
        val hit = runBlocking { ModrinthCatalog.search("sodium", "1.21.1", "fabric") }.single()
        assertEquals(listOf("AANobbMI", "https://cdn/i.png", 9L, "jelly"), listOf(hit.projectId, hit.iconUrl, hit.downloads, hit.author))
        val q = URLDecoder.decode(srv.calls.single().query, Charsets.UTF_8)
        // The query is URL-decoded before matching. The facets are project type, game version and
        // loader, each in its own group.
        assertTrue(q.contains("""facets=[["project_type:mod"],["versions:1.21.1"],["categories:fabric"]]"""), q)
    }

    @Test fun `catalog failures are CatalogUnavailableException, search failures an empty list`(): Unit = TestServer().use { srv ->
        assertThrows<CatalogUnavailableException> { runBlocking { ModrinthCatalog.search("x") } } // 404
        assertEquals(emptyList<Any>(), runBlocking { ModrinthApi.search("x") })
        // hits is an object instead of an array, so decoding fails and the catalog throws.
        srv.json("GET /api.modrinth.com/v2/search") { """{"hits":{}}""" }
        assertThrows<CatalogUnavailableException> { runBlocking { ModrinthCatalog.search("x") } }
    }

    @Test fun `latest version prefers a release and its primary file, dependencies come with project details`() = TestServer().use { srv ->
        srv.json("GET /api.modrinth.com/v2/project/P1/version") {
            """[{"id":"b1","project_id":"P1","version_number":"2.0-beta","version_type":"beta","files":[${file("b.jar", true)}],
                "dependencies":[{"project_id":"DEP","dependency_type":"required"},{"project_id":"OPT","dependency_type":"optional"},{"version_id":"v","dependency_type":"embedded"}]},
               {"id":"r1","project_id":"P1","version_number":"1.9","version_type":"release","files":[${file("sources.jar", false)},${file("p1.jar", true)}]}]"""
        }
        srv.json("GET /api.modrinth.com/v2/projects") { """[{"id":"DEP","slug":"fabric-api","title":"Fabric API","icon_url":null}]""" }
        val v = runBlocking { ModrinthApi.getLatestVersion("P1", "1.21.1", "fabric") }!!
        assertEquals(listOf("r1", "P1", "1.9", "p1.jar", "https://cdn.modrinth.com/p1.jar", "h-p1.jar", 42L),
            listOf(v.versionId, v.projectId, v.versionNumber, v.fileName, v.url, v.sha512, v.sizeBytes))
        // A pinned version number selects that version even though it is a beta.
        assertEquals("b1", runBlocking { ModrinthApi.getLatestVersion("P1", pinnedVersion = "2.0-beta") }?.versionId)
        val deps = runBlocking { ModrinthApi.resolveDependencies("P1", "1.21.1") }
        assertEquals(listOf(ResolvedDependency("DEP", "fabric-api", "Fabric API")), deps)
        // The last call is the projects lookup, and both the required and the optional ids appear
        // in its query. The embedded entry has no project_id.
        assertTrue(srv.calls.last().query!!.contains("DEP") && srv.calls.last().query!!.contains("OPT"))
    }
}
