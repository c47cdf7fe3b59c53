/*
 * Tests the launcher's self-update. A manifest whose signature covers the version and the hash is
 * fetched and checked, its payload is downloaded and compared with that hash, and a file is
 * refused when either check fails. It also covers delta staging outside a packaged install, the
 * Linux script that swaps and restarts an AppImage, and the apply helper's relaunch. The manifest
 * helper signs the manifest and registers both the version JSON and the payload download on the
 * TestServer.
 */
package ru.torrazo.launcher.update

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.torrazo.launcher.TestHome
import ru.torrazo.launcher.TestServer
import ru.torrazo.launcher.edSign
import ru.torrazo.launcher.model.DeltaChannel
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

class UpdateTest {
    @TempDir lateinit var dir: Path
    init { TestHome.dir }

    private val payload = ByteArray(1_100_000) { (it % 251).toByte() }
    /**
     * The payload's SHA-256 as lowercase hex, the form the manifest carries.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(payload).joinToString("") { "%02x".format(it) }

    /**
     * signedSha lets the signature cover a different hash from the one the manifest states, which
     * gives a signature mismatch.
     */
    private fun TestServer.manifest(sha256: String, signedSha: String = sha256) {
        val sig = edSign("3.2.0\n\n\n\n$signedSha".toByteArray())
        json("GET /backend.example/api/launcher/version") {
            """{"version":"3.2.0","changelog":"- фиксы","platforms":{"linux":{"url":"https://cdn.example/a.deb","sha256":"$sha256"}},"manifestSig":"$sig"}"""
        }
        route("GET /cdn.example/a.deb") { TestServer.Reply(200, payload) }
    }

    @Test fun `a signed update is found, downloaded and verified`() = TestServer().use { srv ->
        srv.manifest(sha)
        val checker = UpdateChecker("3.1.0", dir)
        val info = runBlocking { checker.check() }!!
        assertEquals("- фиксы", info.changelog)
        // check records the running version in .version-floor in the given dir.
        assertEquals("3.1.0", Files.readString(dir.resolve(".version-floor")))
        val file = runBlocking { checker.download(info) }!!
        assertArrayEquals(payload, Files.readAllBytes(file))
        // The same version as the manifest is not an update, so check returns null.
        assertNull(runBlocking { UpdateChecker("3.2.0", dir).check() }, "not newer")
    }

    @Test fun `a bad manifest signature or a wrong hash refuses the update`() = TestServer().use { srv ->
        srv.manifest(sha, signedSha = "00")
        assertNull(runBlocking { UpdateChecker("3.1.0", dir).check() })
        // A validly signed manifest with a hash that does not match the payload passes check but
        // fails download.
        srv.manifest("ab".repeat(32))
        val checker = UpdateChecker("3.1.0", dir)
        assertNull(runBlocking { checker.download(checker.check()!!) })
        // After the failed download the dir holds only .version-floor, so no rejected file is left
        // behind.
        assertEquals(listOf(".version-floor"), Files.list(dir).map { it.fileName.toString() }.toList())
        // Not a packaged install: no delta, the caller takes the installer path without a request.
        val calls = srv.calls.size
        assertNull(runBlocking { DeltaUpdater.stage(DeltaChannel("https://cdn.example/f", "https://cdn.example/m.json"), "3.2.0", null) })
        assertEquals(calls, srv.calls.size)
    }

    @Test fun `an AppImage update replaces and restarts the started image, never the running java`() {
        val checker = UpdateChecker("3.1.0", dir)
        val fromJar = checker.linuxScript("/tmp/u.appimage", "appimage", 1, "/jdk/bin/java", appImage = "")
        assertFalse("/jdk/bin/java" in fromJar || "cp " in fromJar, fromJar)
        // With an image path the script copies the download over the started image and runs it
        // detached with output discarded; the running java path never appears.
        val fromImage = checker.linuxScript("/tmp/u.appimage", "appimage", 1, "/jdk/bin/java", appImage = "/opt/Altera.AppImage")
        assertTrue("cp \"/tmp/u.appimage\" \"/opt/Altera.AppImage\"" in fromImage, fromImage)
        assertTrue("\"/opt/Altera.AppImage\" >/dev/null 2>&1 &" in fromImage, fromImage)
        assertFalse("/jdk/bin/java" in fromImage, fromImage)
    }

    @Test fun `the apply helper relaunches the launcher even when the plan holds nothing to apply`() {
        val log = dir.resolve("apply.log")
        // The plan file holds only junk, yet the log must still record a relaunch.
        main(arrayOf(Files.writeString(dir.resolve("3.2.0.plan"), "junk\n").toString(), "0", "true", log.toString()))
        assertTrue("relaunched true" in Files.readString(log), Files.readString(log))
    }
}
