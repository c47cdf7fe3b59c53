/*
 * Installs a vanilla client and the Fabric loader for one version from locally served Mojang and
 * loader metadata: client jar, natives, assets, then Fabric. Every step writes into a .minecraft
 * folder under a JUnit temp directory. Servers are started before and closed after the test.
 */
package ru.torrazo.launcher.instance

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.torrazo.launcher.api.VersionFetcher
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.standIns
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** VersionResolver, FabricResolver and VersionFetcher install from what the Mojang and loader stand-ins serve. */
class StandInGameMetaTest {
    @TempDir lateinit var home: Path
    private lateinit var servers: AutoCloseable

    @BeforeEach fun start() { servers = standIns() }
    @AfterEach fun stop() = servers.close()

    @Test
    fun `client jar, natives, assets, libraries and the Fabric loader`() = runBlocking<Unit> {
        val mc = home.resolve(".minecraft")
        // Only id, name and game version are set; every other field keeps its Instance default.
        val instance = Instance(id = "t", name = "t", mcVersion = "1.21.11")
        // A log sink that does nothing, shared by every resolver call.
        val log = { _: String -> }
        assertTrue(VersionFetcher.fetchReleases().any { it.id == "1.21.11" })
        // The loader checks only report that a loader exists for the version; only Fabric is
        // installed below.
        assertTrue(VersionFetcher.hasFabric("1.21.11") && VersionFetcher.hasForge("1.21.11") && VersionFetcher.hasQuilt("1.21.11"))

        val jar = VersionResolver.ensureClientJar(instance, mc, log)
        // The client jar must be non-empty, and the version JSON is saved under versions/<id>.
        assertTrue(Files.size(jar) > 0 && Files.exists(mc.resolve("versions/1.21.11/1.21.11.json")))
        VersionResolver.ensureNatives(instance, mc, log)
        // Files.list and Files.walk return streams that hold directory handles, so both are closed
        // with use.
        assertTrue(Files.list(mc.resolve("versions/1.21.11/natives")).use { s -> s.anyMatch { it.toString().endsWith(".so") } })
        VersionResolver.ensureAssets(instance, mc, log)
        assertEquals("29", VersionResolver.getAssetIndex(mc, "1.21.11"))
        // Exactly three asset files must land under assets/objects.
        assertEquals(3L, Files.walk(mc.resolve("assets/objects")).use { s -> s.filter(Files::isRegularFile).count() })

        assertEquals("0.16.10", FabricResolver.fetchLatestStableLoader("1.21.11"))
        // Installs the Fabric loader using "java" as the Java executable.
        FabricResolver.install(instance, mc, "java", log)
        assertNotNull(VersionResolver.findFabricLoader(mc, "1.21.11"))
        val libs = FabricResolver.resolveLibraries(instance, mc, log).map { it.fileName.toString() }
        // The message argument prints the actual list of file names if the check fails.
        assertTrue(libs.containsAll(listOf("lwjgl-3.3.3.jar", "fabric-loader-0.16.10.jar", "intermediary-1.21.11.jar")), "$libs")
    }
}
