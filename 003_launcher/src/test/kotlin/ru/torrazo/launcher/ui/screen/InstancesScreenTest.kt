/*
 * Tests InstancesScreen with a shared InstancesViewModel. The first test creates a custom instance
 * from a version list served by a TestServer, plays it, then deletes it only after confirming. The
 * second imports a folder through detectImport and checks that the Done view names the subfolder
 * that was not transferred. Each test removes what it created.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.torrazo.launcher.TestHome
import ru.torrazo.launcher.TestServer
import ru.torrazo.launcher.api.VersionFetcher
import ru.torrazo.launcher.ui.viewmodel.ImportUiState
import ru.torrazo.launcher.ui.viewmodel.InstancesViewModel
import java.nio.file.Files
import java.nio.file.Path

@OptIn(ExperimentalTestApi::class)
class InstancesScreenTest {
    init { TestHome.dir }

    /**
     * The manifest holds a release and a snapshot. The release is expected as the new instance's
     * default version.
     */
    @Test fun `creates a custom instance, plays it, deletes it after confirmation`() = TestServer().use { srv ->
        srv.json("GET /piston-meta.mojang.com/mc/game/version_manifest_v2.json") {
            """{"latest":{"release":"1.21.1"},"versions":[{"id":"1.21.1","type":"release"},{"id":"24w01a","type":"snapshot"}]}"""
        }
        val vm = InstancesViewModel()
        var played: String? = null
        runComposeUiTest {
            setContent { InstancesScreen(vm, onOpenInstance = {}, onLaunchInstance = { played = it.name }) }
            onNodeWithText("Своя сборка").performClick()
            // The create dialog is expected to have this single text field for the name.
            onNode(hasSetTextAction()).performTextInput("Моя сборка")
            // Create waits on the version list, which arrives asynchronously.
            waitUntil(timeoutMillis = 60_000) { onAllNodes(hasText("1.21.1")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Создать").performClick()
            waitUntil(timeoutMillis = 60_000) { vm.instances.any { it.name == "Моя сборка" } }
            val made = vm.instances.single { it.name == "Моя сборка" }
            assertEquals("1.21.1", made.mcVersion)
            waitUntil(timeoutMillis = 60_000) { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() } // dialog closed

            val card = vm.instances.indexOf(made) // the grid shows the registry in order
            // The "Играть" buttons follow the registry order, so this card's index selects its
            // button.
            onAllNodes(hasText("Играть"))[card].performClick()
            assertEquals("Моя сборка", played)
            assertEquals(made.id, vm.activeId, "play makes it active first")

            // Delete buttons exist only on cards that are not server-managed, so the index is
            // taken among those.
            onAllNodes(hasContentDescription("Удалить"))[vm.instances.filter { !it.serverManaged }.indexOf(made)].performClick()
            onNodeWithText("Удалить сборку «Моя сборка»?").assertExists()
            assertTrue(vm.instances.any { it.id == made.id }, "nothing deleted before confirmation")
            // This click is the confirmation dialog's button, since the question is now shown.
            onNodeWithText("Удалить").performClick()
            waitUntil(timeoutMillis = 60_000) { vm.instances.none { it.id == made.id } }
        }

        VersionFetcher.invalidateCache() // the version lists above came from this test's server
    }

    /**
     * The temp folder holds an instance.cfg with a name and version and a .minecraft folder with
     * two subfolders.
     */
    @Test fun `the import's Done view names the folders left behind`(@TempDir prism: Path) {
        Files.writeString(prism.resolve("instance.cfg"), "name=Старая\nIntendedVersion=1.21.1\n")
        Files.createDirectories(prism.resolve(".minecraft/schematics"))
        // config is expected to transfer. Only schematics should be listed as left behind.
        Files.createDirectories(prism.resolve(".minecraft/config"))
        val vm = InstancesViewModel()
        runComposeUiTest {
            setContent { InstancesScreen(vm, onOpenInstance = {}, onLaunchInstance = {}) }
            // Opens the import view before detection, so the preview and Done states render in it.
            onNodeWithText("Импорт").performClick()
            vm.detectImport(prism)
            waitUntil(timeoutMillis = 60_000) { vm.importState.value is ImportUiState.Preview }
            onNodeWithText("Перенести").performClick()
            waitUntil(timeoutMillis = 60_000) { vm.importState.value is ImportUiState.Done }
            onNodeWithText("Не перенесено: schematics").assertExists()
        }
        var deleted = false
        // Deletes the imported instance, and waitFor blocks until the callback confirms the
        // deletion.
        vm.delete((vm.importState.value as ImportUiState.Done).instance.id) { deleted = true }
        waitFor { deleted }
    }
}
