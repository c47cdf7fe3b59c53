/*
 * Tests HomeScreen with a HomeViewModel that loads server status and news from a TestServer. The
 * screen must render the player count and the news title. Play must call onPlay once. The two
 * instance buttons both go through onInstances, once with the active instance's name and once with
 * an empty string.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import ru.torrazo.launcher.TestHome
import ru.torrazo.launcher.TestServer
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.ui.viewmodel.HomeViewModel

@OptIn(ExperimentalTestApi::class)
class HomeScreenTest {
    init { TestHome.dir }

    @Test fun `home shows the server status and plays, opens the active instance by name`() = TestServer().use { srv ->
        srv.json("GET /backend.example/api/pulse") { """{"success":true,"pulse":{"online":true,"players":3,"maxPlayers":50}}""" }
        srv.json("GET /backend.example/api/launcher/news") { """{"news":[{"id":1,"title":"Сезон открыт"}]}""" }
        // loadData is started before composing, and the waits below cover its asynchronous
        // completion.
        val vm = HomeViewModel().also { it.loadData() }
        var plays = 0
        val opened = mutableListOf<String>()
        runComposeUiTest {
            setContent {
                HomeScreen(null, "Steve", Instance("a", "Altera", "1.21.1"), vm, onPlay = { plays++ }, onNews = {},
                    onInstances = { opened += it }, onPlayNamed = null)
            }
            // The text combines players and maxPlayers from the pulse reply: 3 and 50.
            waitUntil(timeoutMillis = 60_000) { onAllNodes(hasText("Онлайн · 3 из 50")).fetchSemanticsNodes().isNotEmpty() }
            waitUntil(timeoutMillis = 60_000) { onAllNodes(hasText("Сезон открыт")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Играть").performClick()
            onNodeWithText("Открыть").performClick()
            onNodeWithText("Все сборки").performClick()
        }
        // Disposed after the compose test ends, while the server is still open.
        vm.dispose()
        assertEquals(1, plays)
        // "Открыть" passes the active instance's name, and "Все сборки" passes an empty string.
        assertEquals(listOf("Altera", ""), opened)
    }
}
