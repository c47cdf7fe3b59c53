/*
 * Checks ModrinthApi and ModrinthCatalog against a locally served Modrinth. It covers search by
 * query, game version, loader, paging and project type, and picking the newest release version. It
 * downloads that version's jar and checks its SHA-512, then exercises the hash lookups, dependency
 * resolution and a project fetch. Servers are started before and closed after each test, and
 * downloads go into a JUnit temporary directory.
 */
package ru.torrazo.launcher.api

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.torrazo.launcher.standIns
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat
import java.util.zip.ZipFile
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** ModrinthApi and ModrinthCatalog decode what the Modrinth stand-in serves, and its files match their hashes. */
class StandInModrinthTest {
    @TempDir lateinit var home: Path
    private lateinit var servers: AutoCloseable

    @BeforeEach fun start() { servers = standIns() }
    @AfterEach fun stop() = servers.close()

    @Test
    fun `search, versions, dependencies, hashes and a download`() = runBlocking<Unit> {
        // An empty query with version and loader filters returns the whole matching catalog, at
        // least the three slugs checked.
        val mods = ModrinthCatalog.search("", "1.21.11", "fabric")
        assertTrue(mods.map { it.slug }.containsAll(listOf("fabric-api", "fabric-language-kotlin", "sodium")))
        assertEquals(listOf("sodium"), ModrinthApi.search("sodium", "1.21.11", "fabric").map { it.slug })
        // With limit 1 and offset 1 only one hit comes back, though several projects match an
        // empty query.
        assertEquals(1, ModrinthApi.search("", "1.21.11", null, limit = 1, offset = 1).size)
        assertEquals(setOf("complementary-reimagined", "bsl-shaders"), ModrinthApi.search("", null, null, projectType = "shader").map { it.slug }.toSet())

        // The latest release, not the newer beta, for the game version and loader.
        val sodium = assertNotNull(ModrinthApi.getLatestVersion("AANobbMI", "1.21.11", "fabric"))
        assertEquals("mc1.21.11-0.8.0-fabric", sodium.versionNumber)
        val jar = home.resolve(sodium.fileName)
        HttpEngine.downloadFile(sodium.url, jar)
        // The file's bytes are hashed with SHA-512 and hex-encoded in lower case by
        // HexFormat.of(), and the result must equal the hash that the version reported.
        assertEquals(sodium.sha512, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(Files.readAllBytes(jar))))
        // The download must open as a zip and contain fabric.mod.json, so it is a real mod jar and
        // not just matching bytes.
        ZipFile(jar.toFile()).use { assertNotNull(it.getEntry("fabric.mod.json")) }

        assertEquals(setOf("AANobbMI"), ModrinthApi.projectIdsByHashes(listOf(sodium.sha512)))
        val newest = ModrinthApi.latestVersionsByHashes(listOf(sodium.sha512), listOf("fabric"), listOf("1.21.11"))
        // Unlike getLatestVersion above, the hash-based update lookup returns the beta, so it does
        // not keep to releases.
        assertEquals("mc1.21.11-0.8.1-beta.1-fabric", newest?.get(sodium.sha512)?.versionNumber)
        // Resolving the dependencies of the project with this id yields only sodium.
        assertEquals(listOf("sodium"), ModrinthApi.resolveDependencies("YL57xq9U", "1.21.11").map { it.slug })
        assertEquals("Fabric API", ModrinthApi.getProject("fabric-api")?.title)
    }
}
