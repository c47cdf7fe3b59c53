/*
 * Exercises ScreenshotsScreen over two ScreenshotSources built from temp folders, and calls
 * confirmDeleteScreenshot on its own. Each shot is a small PNG with a fixed modification time, so
 * the order of shots and the count line repeat from run to run. The UI test checks that every
 * instance is listed, that an instance chip filters the grid, and that a card opens the viewer and
 * back returns from it.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import java.awt.Desktop
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.io.TempDir
import ru.torrazo.launcher.screenshot.Screenshot
import ru.torrazo.launcher.screenshot.ScreenshotSource
import ru.torrazo.launcher.TestHome

@OptIn(ExperimentalTestApi::class)
class ScreenshotsScreenTest {
    init { TestHome.dir }
    @TempDir lateinit var dir: Path

    /**
     * The time is a fixed base plus the given number of minutes, so with 1, 2 and 3, three.png is
     * the newest.
     */
    private fun shot(inst: String, name: String, minute: Long): Path {
        val f = Files.createDirectories(dir.resolve(inst)).resolve(name)
        ImageIO.write(BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB), "png", f.toFile())
        Files.setLastModifiedTime(f, FileTime.fromMillis(1_700_000_000_000 + minute * 60_000))
        return f
    }

    @Test
    fun `lists the shots of every instance, filters by instance, opens the viewer`() = runComposeUiTest {
        shot("a", "one.png", 1); shot("a", "two.png", 2); shot("b", "three.png", 3)
        // Each source has an id, a display name shown on chips and cards, and its folder.
        val sources = listOf(ScreenshotSource("a", "Alpha", dir.resolve("a")), ScreenshotSource("b", "Beta", dir.resolve("b")))
        setContent { ScreenshotsScreen(loadSources = { sources }) }
        // The count line covers the shots of both folders, three in all.
        waitUntil(timeoutMillis = 60_000) { onAllNodesWithText("3 снимка · F2 в игре — новый появится здесь").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(3, onAllNodesWithText("Alpha").fetchSemanticsNodes().size) // chip + two cards
        onAllNodesWithText("Beta")[0].performClick() // the chip comes first
        // With Beta selected, only the Alpha chip still shows that name.
        waitUntil(timeoutMillis = 60_000) { onAllNodesWithText("Alpha").fetchSemanticsNodes().size == 1 }
        // Index 1 is Beta's card, and clicking it opens the viewer titled with the instance name
        // and file name.
        onAllNodesWithText("Beta")[1].performClick()
        onNodeWithText("Все скриншоты").assertExists()
        onNodeWithText("Beta · three.png").assertExists()
        onNodeWithText("Все скриншоты").performClick()
        // The all chip clears the filter, which brings back both Alpha cards.
        onNodeWithText("Все").performClick()
        waitUntil(timeoutMillis = 60_000) { onAllNodesWithText("Alpha").fetchSemanticsNodes().size == 3 }
    }

    @Test
    fun `a delete the trash refuses keeps the file and says why`() {
        // Runs only where Desktop lacks move-to-trash or throws, so the delete is refused.
        assumeFalse(runCatching { Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH) }.getOrDefault(false))
        val f = shot("a", "kept.png", 1)
        val s = Screenshot(f, "a", "Alpha", Files.getLastModifiedTime(f).toMillis(), Files.size(f))
        var armed = true; var status = ""; var deleted = false
        // The callbacks are, in order: deleted, armed and status.
        runBlocking { confirmDeleteScreenshot(s, { deleted = true }, { armed = it }, { status = it }) }
        // A refused delete disarms the confirm, leaves the file in place and does not call the
        // deleted callback.
        assertTrue(!deleted && !armed && Files.exists(f))
        assertEquals("Не удалось удалить — файл занят?", status)
    }
}
