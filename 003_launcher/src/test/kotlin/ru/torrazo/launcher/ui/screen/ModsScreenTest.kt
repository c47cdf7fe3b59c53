/*
 * Runs ModsScreen and ModsViewModel against canned Modrinth search, version, project and CDN
 * routes on a TestServer. A fresh custom Fabric instance supplies the mods folder that receives
 * the downloads. The first test pages the search, installs a mod that pulls in a required
 * dependency, then searches again; the recorded queries must show the version and loader filters
 * on every page. The second test shows the card's error when a project has no versions.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import java.net.URLDecoder
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import ru.torrazo.launcher.TestServer
import ru.torrazo.launcher.instance.InstanceRegistryManager
import ru.torrazo.launcher.model.LoaderType
import ru.torrazo.launcher.ui.viewmodel.ModsViewModel
import ru.torrazo.launcher.TestFiles.hash
import ru.torrazo.launcher.TestHome

@OptIn(ExperimentalTestApi::class)
class ModsScreenTest {
    init { TestHome.dir }

    /**
     * A minimal search hit. The screen shows its title as "Mod <id>", which is the text the tests
     * look for.
     */
    private fun hit(id: String) = """{"project_id":"$id","slug":"$id","title":"Mod $id","author":"a"}"""

    /** A Modrinth version of [id] whose jar lies on the CDN, with [deps] as required dependencies. */
    private fun TestServer.modVersion(id: String, vararg deps: String) {
        // The version's sha512 is computed from these same bytes, so the listed hash matches what
        // the CDN route serves.
        val jar = "jar of $id".toByteArray()
        route("GET /cdn.modrinth.com/data/$id/$id.jar") { TestServer.Reply(200, jar) }
        json("GET /api.modrinth.com/v2/project/$id/version") {
            """[{"id":"v-$id","project_id":"$id","version_number":"1.0","files":[{"url":"https://cdn.modrinth.com/data/$id/$id.jar",
            "filename":"$id.jar","primary":true,"hashes":{"sha512":"${hash("SHA-512", jar)}"}}],
            "dependencies":[${deps.joinToString(",") { """{"project_id":"$it","dependency_type":"required"}""" }}]}]"""
        }
    }

    @Test
    fun `search, load more with the filters, install with a required dependency`() = TestServer().use { srv ->
        srv.route("GET /api.modrinth.com/v2/search") { c ->
            json(if ("offset=20" in c.query.orEmpty()) "{\"hits\":[${hit("extra")}]}" else "{\"hits\":[${(0 until 20).joinToString(",") { hit("p$it") }}]}")
        }
        // p0 requires dep, and dep has no dependencies of its own, so installing p0 must fetch
        // both jars.
        srv.modVersion("p0", "dep")
        srv.modVersion("dep")
        // Answers the bulk project lookup with dep's metadata.
        srv.json("GET /api.modrinth.com/v2/projects") { """[{"id":"dep","slug":"dep","title":"Dep"}]""" }
        val reg = InstanceRegistryManager.createCustom("Mods test", "1.21.1", LoaderType.FABRIC)
        val inst = reg.instances.first { it.name == "Mods test" }
        val mods = InstanceRegistryManager.getGameDir(inst).resolve("mods")
        val vm = ModsViewModel()
        runComposeUiTest {
            setContent { ModsScreen(vm, mcVersion = "1.21.1", loader = "fabric", activeInstance = inst) }
            waitUntil(timeoutMillis = 60_000) { onAllNodesWithText("Mod p0").fetchSemanticsNodes().isNotEmpty() }
            // The load-more button comes after the 20 cards, out of view in the scrolling list, so
            // it is scrolled into view before the click.
            onNode(hasScrollAction()).performScrollToNode(hasText("Загрузить ещё"))
            onNodeWithText("Загрузить ещё").performClick()
            waitUntil(timeoutMillis = 60_000) { vm.searchResults.value.size == 21 }

            onNode(hasScrollAction()).performScrollToNode(hasText("Mod p0"))
            // After scrolling back to p0, its card's install button is the first one composed.
            onAllNodesWithText("Установить")[0].performClick()
            waitUntil(timeoutMillis = 60_000) { Files.exists(mods.resolve("p0.jar")) && Files.exists(mods.resolve("dep.jar")) }
            // The jars on disk are checked first, because the installed set may update after they
            // are written.
            waitUntil(timeoutMillis = 60_000) { vm.installedProjectIds.value.containsAll(setOf("p0", "dep")) }

            onNode(hasSetTextAction()).performTextInput("sodium")
            waitUntil(timeoutMillis = 60_000) { srv.calls.any { "query=sodium" in it.query.orEmpty() } }
        }
        // The queries are decoded because the filters travel URL-encoded.
        val searches = srv.calls.filter { it.path.endsWith("/search") }.map { URLDecoder.decode(it.query, "UTF-8") }
        // single also asserts that there was exactly one load-more request.
        val more = searches.single { "offset=20" in it }
        assertTrue("versions:1.21.1" in more && "categories:fabric" in more, more)
        // The search made after typing "sodium" is the last one, and it must keep the same
        // filters.
        assertTrue(searches.last().let { "versions:1.21.1" in it && "categories:fabric" in it })
        assertEquals("jar of dep", Files.readString(mods.resolve("dep.jar")))
        vm.dispose()
    }

    @Test
    fun `a mod with no compatible version shows the reason on its card`() = TestServer().use { srv ->
        srv.json("GET /api.modrinth.com/v2/search") { "{\"hits\":[${hit("gone")}]}" }
        // With no versions listed, the install fails and the card shows a message naming the
        // instance's MC version and loader.
        srv.json("GET /api.modrinth.com/v2/project/gone/version") { "[]" }
        val inst = InstanceRegistryManager.createCustom("Mods gone", "1.21.1", LoaderType.FABRIC).instances.first { it.name == "Mods gone" }
        val vm = ModsViewModel()
        runComposeUiTest {
            setContent { ModsScreen(vm, mcVersion = "1.21.1", loader = "fabric", activeInstance = inst) }
            waitUntil(timeoutMillis = 60_000) { onAllNodesWithText("Установить").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Установить").performClick()
            waitUntil(timeoutMillis = 60_000) { onAllNodesWithText("Ошибка: Нет совместимой версии для MC 1.21.1 + fabric").fetchSemanticsNodes().isNotEmpty() }
        }
        vm.dispose()
    }
}
