/*
 * Runs UpdateChecker against the servers standIns() starts. A checker at 3.0.0 must be offered
 * 3.1.0 with a valid manifest signature and a windows delta entry. Its download must give a
 * .appimage file larger than 1,000,000 bytes. Each checker uses its own directory under the temp
 * home.
 */
package ru.torrazo.launcher.update

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.torrazo.launcher.standIns
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** UpdateChecker takes the stand-in's signed manifest and downloads its verified Linux artifact. */
class StandInUpdateTest {
    @TempDir lateinit var home: Path
    private lateinit var servers: AutoCloseable

    @BeforeEach fun start() { servers = standIns() }
    @AfterEach fun stop() = servers.close()

    @Test
    fun `a newer signed release is offered and its artifact verifies`() = runBlocking<Unit> {
        val checker = UpdateChecker("3.0.0", home.resolve("launcher"))
        val info = assertNotNull(checker.check())
        assertEquals("3.1.0", info.version)
        assertTrue(checker.verifyManifestSignature(info) && info.delta?.get("windows") != null)
        val file = assertNotNull(checker.download(info))
        assertTrue(file.fileName.toString().endsWith(".appimage") && Files.size(file) > 1_000_000)
        // The running version is the floor: the same release is not offered to 3.1.0.
        assertEquals(null, UpdateChecker("3.1.0", home.resolve("launcher2")).check())
    }
}
