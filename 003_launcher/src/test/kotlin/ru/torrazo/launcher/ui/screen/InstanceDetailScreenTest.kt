/*
 * Tests InstanceDetailScreen over a test instance with a mod, a disabled mod, a shader pack and
 * one world. The content tab must list those files, and the mods callback must fire from its
 * button. The worlds tab must pass the instance id and world name to the play callback. Copying a
 * world must create a "(копия)" folder with the same level.dat.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import ru.torrazo.launcher.ui.viewmodel.InstancesViewModel

@OptIn(ExperimentalTestApi::class)
class InstanceDetailScreenTest {
    @Test fun `detail lists mods and worlds, copies a world and plays it`() = runComposeUiTest {
        // The mod file is not a real jar, so listing must not depend on reading its contents.
        val (inst, game) = testInstance("Детали", "mods/sodium.jar" to "not a jar", "mods/old.jar.disabled" to "x",
            "shaderpacks/bsl.zip" to "z", "saves/Остров/level.dat" to "d")
        var launched: Pair<String?, String?>? = null
        var mods = 0
        // The fourth lambda counts mod-search clicks. The trailing lambda records the instance id
        // and world name passed to play.
        setContent { InstanceDetailScreen(inst, InstancesViewModel(), {}, { mods++ }, {}) { i, w -> launched = i?.id to w } }
        waitUntil(timeoutMillis = 60_000) { onAllNodes(hasText("sodium.jar")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("old.jar.disabled").assertExists()
        onNodeWithText("bsl.zip").assertExists()
        onNodeWithText("Найти моды").performClick()
        assertEquals(1, mods)

        onNodeWithText("Миры").performClick()
        waitUntil(timeoutMillis = 60_000) { onAllNodes(hasText("Остров")).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(hasText("Играть"))[1].performClick() // [0] is the header's
        assertEquals(inst.id to "Остров", launched)
        onNodeWithContentDescription("Копировать").performClick()
        waitUntil(timeoutMillis = 60_000) { onAllNodes(hasText("Остров (копия)")).fetchSemanticsNodes().isNotEmpty() }
        // The copy must hold the original's level.dat bytes.
        assertEquals("d", Files.readString(game.resolve("saves/Остров (копия)/level.dat")))
    }
}
