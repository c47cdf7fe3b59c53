/*
 * Checks that the skins tab of ProfileScreen lists the library from the server. It then drives
 * SkinLibraryController through the screen's steps: pick a PNG file into a pending upload, upload
 * it, apply it, and wait for the server's apply request to finish. The controller is given the
 * runBlocking scope, and runBlocking waits for any work launched there. So the final apply state
 * can be asserted after the block returns.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.torrazo.launcher.TestHome
import ru.torrazo.launcher.TestServer
import ru.torrazo.launcher.auth.AuthSession
import ru.torrazo.launcher.auth.TokenSession

@OptIn(ExperimentalTestApi::class)
class ProfileScreenTest {
    init { TestHome.dir }
    @TempDir lateinit var dir: java.nio.file.Path
    private val skins = "/backend.example/api/launcher/skins"

    @Test fun `profile uploads a PNG and applies it through the skin library`() = TestServer().use { srv ->
        TokenSession.onAuthenticated("acc", "r")
        var listed = """{"skins":[{"id":5,"name":"Knight"}],"activeId":null,"limit":10}"""
        srv.json("GET $skins") { listed }
        srv.json("POST $skins") { """{"skin":{"id":6,"name":"Mage","variant":"SLIM"}}""" }
        // The apply call returns request 77, and reading that request's status reports DONE and
        // finished.
        srv.json("POST $skins/6/apply") { """{"requestId":77}""" }
        srv.json("GET $skins/requests/77") { """{"status":"DONE","finished":true}""" }
        srv.route("GET $skins/5/png") { TestServer.Reply(200, ByteArray(4)) }
        // A 64 by 64 image filled with red, written as a real PNG file for the pick step.
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB).also { i -> i.createGraphics().run { color = java.awt.Color.RED; fillRect(0, 0, 64, 64) } }
        val png = File(dir.toFile(), "mage.png").also { ImageIO.write(img, "png", it) }

        runComposeUiTest {
            setContent { ProfileScreen(AuthSession("u", "Steve"), "Steve", null, onLoginClick = {}, isRunning = false) }
            onNodeWithText("Скины").performClick()
            waitUntil(timeoutMillis = 60_000) { onAllNodes(hasText("Knight")).fetchSemanticsNodes().isNotEmpty() }
        }

        // The screen's own steps: pick the file, upload the pending skin, apply it.
        val c = runBlocking {
            val c = SkinLibraryController(ru.torrazo.launcher.api.SkinLibraryApi, this)
            val pending = mutableStateOf<PendingUpload?>(null)
            c.pickSkinFile(png, pending)
            val up = pending.value!!
            val name = mutableStateOf(" Mage "); val busy = mutableStateOf(true); val err = mutableStateOf<String?>(null)
            var done = false
            c.uploadPendingSkin(up, { done = true }, name, mutableStateOf(true), busy, err)
            assertTrue(done); assertNull(err.value)
            // After the upload, the new skin is selected, with id 6 taken from the upload reply.
            assertEquals(6L, c.selectedId)
            c.apply(c.selected!!)
            // apply returns with applying still set. The rest of the apply runs inside
            // runBlocking, which waits for it before returning.
            assertTrue(c.applying)
            c
        }
        assertEquals(SkinApplyState.Phase.DONE, c.applyState?.phase)
        // The listed library always reports activeId null, so activeId 6 comes from the
        // controller's own update after the apply.
        assertEquals(6L, c.library?.activeId)
        val upload = srv.calls.first { it.method == "POST" && it.path == skins }.text
        // The upload request carries both the name and the SLIM variant.
        assertTrue(upload.contains("Mage") && upload.contains("SLIM"))
        assertTrue(srv.calls.any { it.path == "$skins/requests/77" }, "apply waits for the request's status")
    }
}
