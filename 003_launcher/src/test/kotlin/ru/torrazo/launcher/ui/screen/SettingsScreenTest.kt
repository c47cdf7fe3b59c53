/*
 * Checks that SettingsScreen writes a toggled option to the config that ConfigStore reads. It also
 * checks that the repair action reports a file it could not fetch for a test instance.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import ru.torrazo.launcher.TestHome
import ru.torrazo.launcher.TestServer
import ru.torrazo.launcher.config.ConfigStore

@OptIn(ExperimentalTestApi::class)
class SettingsScreenTest {
    init { TestHome.dir }

    @Test fun `a toggle is saved and ConfigStore reads it back`() = runComposeUiTest {
        assertTrue(ConfigStore.load().kothReminders)
        setContent { SettingsScreen() }
        onNodeWithText("Напоминать о захвате точек").performClick()
        // A new ConfigStore reads from the shared home's mcDir, so this wait depends on the saved
        // file rather than on the screen's state.
        waitUntil(timeoutMillis = 60_000) { !ConfigStore(TestHome.mcDir).config.kothReminders }
        assertFalse(ConfigStore.load().kothReminders)
        onNodeWithText("Сохранено ✓").assertExists()
    }

    @Test fun `repair reports a file it could not restore`() = TestServer().use { srv ->
        testInstance("Ремонт", "versions/1.21.1/1.21.1.json" to
            """{"downloads":{"client":{"url":"https://piston-data.mojang.com/v1/c.jar","sha1":"${"0".repeat(40)}","size":5}}}""")
        // The version JSON names a client jar that no route serves, so restoring it fails and the
        // summary counts one failure. The server still records the request.
        runComposeUiTest {
            setContent { SettingsScreen() }
            // The repair button is below the fold, so it is scrolled into view first.
            onNodeWithText("Проверить и починить").performScrollTo().performClick()
            waitUntil(timeoutMillis = 60_000) { onAllNodes(hasText("не удалось — 1", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        }
        assertTrue(srv.calls.any { it.path == "/piston-data.mojang.com/v1/c.jar" })
    }
}
