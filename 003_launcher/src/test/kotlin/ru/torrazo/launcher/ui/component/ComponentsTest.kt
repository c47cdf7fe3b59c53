/*
 * Tests UI components in a headless Compose scene. UpdateBanner is driven through an external
 * state that moves from Available to ReadyToInstall. SupportReportButton posts a diagnostic report
 * to a TestServer route with the session's bearer token and shows either the link or an error.
 * SkinModel3D must paint a large share of its area with the skin's colour. SkinHead must request
 * the head image URL returned by the backend skin call.
 */
package ru.torrazo.launcher.ui.component

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import ru.torrazo.launcher.TestHome
import ru.torrazo.launcher.TestServer
import ru.torrazo.launcher.auth.TokenSession
import ru.torrazo.launcher.diagnostic.DiagnosticReport
import ru.torrazo.launcher.model.UpdateInfo
import ru.torrazo.launcher.ui.theme.AlteraTheme
import ru.torrazo.launcher.ui.viewmodel.UpdateState

@OptIn(ExperimentalTestApi::class)
class ComponentsTest {
    /**
     * Touches TestHome.dir so its setup runs before any test in this class.
     */
    init { TestHome.dir }

    @Test
    fun `UpdateBanner offers an available update, then shows its changelog once ready`() = runComposeUiTest {
        // The changelog's first line repeats the version. The banner is expected to show the next
        // line as its summary.
        val info = UpdateInfo("2.1.0", changelog = "v2.1.0\n- Новый экран скриншотов\n- Быстрее запуск")
        // Held in mutable state so the reassignment below recomposes the banner.
        val state = mutableStateOf<UpdateState>(UpdateState.Available(info))
        var downloads = 0
        setContent { AlteraTheme { UpdateBanner(state.value, onDownload = { downloads++ }, onInstall = {}, onDismiss = {}) } }
        onNodeWithText("Доступно обновление v2.1.0").assertExists()
        onNodeWithText("Новый экран скриншотов").assertExists() // first line that isn't the version
        onNodeWithText("Обновить").performClick()
        assertEquals(1, downloads)
        // Switching to ReadyToInstall must offer the changelog button instead of the download.
        state.value = UpdateState.ReadyToInstall(info, null)
        onNodeWithText("Что нового").performClick()
        onNodeWithText("Что нового в v2.1.0").assertExists()
        onNodeWithText(info.changelog).assertExists()
    }

    /**
     * Order matters. The token is set first so the request carries the Authorization header, the
     * route is registered before the click, and the dialog is composed already open. The server is
     * returned so the caller can inspect calls and close it with use.
     */
    private fun ComposeUiTest.shareReport(status: Int, body: String): TestServer {
        TokenSession.onAuthenticated("access-1", null)
        val server = TestServer().json("POST /backend.example/api/launcher/support/reports", status) { body }
        val report = DiagnosticReport(launcherVersion = "3.0.0", gameVersion = "1.21", os = "linux", arch = "x64", loader = "fabric", phase = "launch", errorCode = 2, ramMb = 4096)
        setContent { AlteraTheme { SupportReportButton(report, accountKey = "acc", initiallyOpen = true) } }
        onNodeWithText("Создать ссылку").performClick()
        return server
    }

    /**
     * Sharing is asynchronous, so this polls up to 60 s for a substring match.
     */
    private fun ComposeUiTest.awaitText(text: String) =
        waitUntil(timeoutMillis = 60_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun `SupportReportButton shares the report and offers its link`() = runComposeUiTest {
        val id = "ab".repeat(24)
        // expiresAt is one hour ahead: 3,600,000 ms added to the current time.
        shareReport(201, """{"success":true,"id":"$id","expiresAt":${System.currentTimeMillis() + 3_600_000}}""").use { server ->
            awaitText("Ссылка готова")
            onNodeWithText("Копировать ссылку").assertExists()
            // single() also asserts that exactly one request was sent.
            val call = server.calls.single()
            assertEquals("Bearer access-1", call.headers["authorization"])
            // The request body must include the report's errorCode field with value 2.
            assertTrue("\"errorCode\":2" in call.text, call.text)
        }
    }

    @Test
    fun `SupportReportButton shows the error when sharing fails`() = runComposeUiTest {
        // A 503 with an empty object must show the failure text and offer copying the report
        // instead.
        shareReport(503, "{}").use {
            awaitText("Не удалось создать ссылку")
            onNodeWithText("Копировать отчёт").assertExists()
        }
    }

    @Test
    fun `SkinModel3D draws the skin's pixels`() = runComposeUiTest {
        // Every pixel is opaque strong red, so any textured surface drawn shows red.
        val skin = BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB).apply { for (x in 0 until 64) for (y in 0 until 64) setRGB(x, y, 0xFFD02020.toInt()) }
        val png = ByteArrayOutputStream().also { ImageIO.write(skin, "png", it) }.toByteArray()
        // Not interactive and not rotating, so the captured frame is fixed.
        setContent { SkinModel3D(png, slim = false, modifier = Modifier.size(110.dp, 190.dp), interactive = false, autoRotate = false) }
        val pixels = onRoot().captureToImage().toPixelMap()
        var red = 0
        // A pixel counts as red when red exceeds 0.3 and green and blue are each below 0.15.
        for (x in 0 until pixels.width) for (y in 0 until pixels.height) pixels[x, y].let { if (it.red > 0.3f && it.green < 0.15f && it.blue < 0.15f) red++ }
        // More than a tenth of the captured area must be red.
        assertTrue(red > pixels.width * pixels.height / 10, "red pixels: $red")
    }

    @Test
    fun `SkinHead fetches the player's head render through the mirror`() = runComposeUiTest {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", it) }.toByteArray()
        TestServer().json("GET /backend.example/api/skin/Steve") { """{"headUrl":"https://skins.example/head/Steve.png"}""" }
            .route("GET /skins.example/head/Steve.png") { TestServer.Reply(200, png, mapOf("Content-Type" to "image/png")) }
            .use { server ->
                setContent { SkinHead("Steve", 32.dp) }
                // Passes once the server has seen a request for the head image path taken from the
                // backend's headUrl.
                waitUntil(timeoutMillis = 60_000) { server.calls.any { it.path == "/skins.example/head/Steve.png" } }
            }
    }
}
