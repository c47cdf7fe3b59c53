package ru.torrazo.launcher.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import ru.torrazo.launcher.TestHome
import ru.torrazo.launcher.TestServer
import ru.torrazo.launcher.auth.AuthManager
import ru.torrazo.launcher.config.ConfigStore
import ru.torrazo.launcher.instance.InstanceRegistryManager
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.system.DesktopShortcut
import ru.torrazo.launcher.system.MinecraftDetector
import ru.torrazo.launcher.ui.theme.AlteraTheme

/** The launcher's window content as Main composes it, headless, with the backend on a loopback server. */
@OptIn(ExperimentalTestApi::class)
class AppTest {
    companion object {
        private lateinit var server: TestServer

        @JvmStatic @BeforeAll fun start() {
            // Reading TestHome.dir runs its initializer before the server starts or any screen
            // loads config.
            TestHome.dir
            // No glass backdrop: the headless scene renders on the CPU, and FULL makes each frame slow.
            System.setProperty("altera.ui.quality", "economy")
            // One server serves every test in this class and is closed once after all of them.
            server = TestServer()
        }

        @JvmStatic @AfterAll fun stop() = server.close()

        // A text only that screen shows.
        private val marks = mapOf(
            Screen.HOME to "Altera — всё для игры на сервере",
            Screen.NEWS to "Что изменилось на сервере — из патчноутов сайта",
            Screen.WORLD to "Лига гильдий",
            Screen.GUIDE to "Правила, классы и боссы сервера — с сайта",
            Screen.INSTANCES to "Своя сборка",
            Screen.SCREENSHOTS to "Скриншоты",
            Screen.PROFILE to "Вы не вошли в аккаунт",
            Screen.SETTINGS to "Меняются сразу и сохраняются сами",
            Screen.CONSOLE to "Поиск",
        )
    }

    private fun ComposeUiTest.shows(text: String) =
        waitUntil(timeoutMillis = 60_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    // Composes App as Main does, logged out and with no stored nickname (other tests of this JVM
    // may leave both), and waits until the splash has left the home screen.
    private fun ComposeUiTest.launcher(autoLaunch: AutoLaunch? = null) {
        // Logout and an empty nickname make each test start from the same state, whatever earlier
        // tests in this JVM left behind.
        AuthManager(MinecraftDetector.detect()).logout()
        ConfigStore.save(ConfigStore.load().copy(nickname = ""))
        setContent { AlteraTheme { App(autoLaunch = autoLaunch) } }
        shows(marks.getValue(Screen.HOME))
        // The home text can already show under the splash, so the test also waits for the splash
        // text to go.
        waitUntil(timeoutMillis = 60_000) { onAllNodes(hasText("ALTERA RPG")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun `starts on HOME, the rail opens each screen, Esc goes back from an instance's detail`() = runComposeUiTest {
        launcher()
        // Reversed, the loop ends on the first entry, where the next step expects Home's
        // "Открыть".
        for (screen in Screen.entries.reversed()) {
            onNodeWithContentDescription(screen.displayName).performClick()
            shows(marks.getValue(screen))
        }
        // Home's "Открыть" opens the active instance's detail.
        onNodeWithText("Открыть").performClick()
        shows("Моды ·")
        onRoot().performKeyInput { pressKey(Key.Escape) }
        shows(marks.getValue(Screen.INSTANCES))
    }

    @Test
    fun `LaunchBar's Play is enabled only with a valid nickname`() = runComposeUiTest {
        launcher()
        // Settings has no Play of its own, so the one left is the LaunchBar's.
        onNodeWithContentDescription(Screen.SETTINGS.displayName).performClick()
        shows(marks.getValue(Screen.SETTINGS))
        onNodeWithText("Играть").assertIsNotEnabled()
        // "ab" is too short to be a valid nickname, so Play stays disabled.
        onNode(hasSetTextAction() and hasText("Ник")).performTextReplacement("ab")
        onNodeWithText("Играть").assertIsNotEnabled()
        onNode(hasSetTextAction() and hasText("Ник")).performTextReplacement("Steve_1")
        onNodeWithText("Играть").assertIsEnabled()
        // A valid typed nickname is kept for the next start.
        assertEquals("Steve_1", ConfigStore.load().nickname)
    }

    @Test
    fun `--launch id makes that instance the active one`() = runComposeUiTest {
        // The registry lives in the shared test home, so the finally block puts the old one back
        // for the other tests.
        val reg = InstanceRegistryManager.load()
        InstanceRegistryManager.save(reg.copy(instances = reg.instances + Instance(id = "second", name = "Вторая", mcVersion = "1.21.1")))
        val request = AutoLaunch(DesktopShortcut.parseLaunchArg(arrayOf("--launch", "second"))!!)
        try {
            launcher(request)
            shows("Вторая")
            // The request is marked consumed, so it acts only once.
            assertTrue(request.consumed.get())
            assertEquals("second", InstanceRegistryManager.load().activeId)
        } finally {
            InstanceRegistryManager.save(reg)
        }
    }
}
