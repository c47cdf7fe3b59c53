package ru.torrazo.launcher.ui.component

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals
import ru.torrazo.launcher.model.UpdateInfo
import ru.torrazo.launcher.ui.theme.AlteraTheme
import ru.torrazo.launcher.ui.viewmodel.UpdateState

@OptIn(ExperimentalTestApi::class)
class ComponentsTest {
    @Test
    fun `UpdateBanner offers an available update, then shows its changelog once ready`() = runComposeUiTest {
        val info = UpdateInfo("2.1.0", changelog = "v2.1.0\n- Новый экран скриншотов\n- Быстрее запуск")
        val state = mutableStateOf<UpdateState>(UpdateState.Available(info))
        var downloads = 0
        setContent { AlteraTheme { UpdateBanner(state.value, onDownload = { downloads++ }, onInstall = {}, onDismiss = {}) } }
        onNodeWithText("Доступно обновление v2.1.0").assertExists()
        onNodeWithText("Новый экран скриншотов").assertExists() // first line that isn't the version
        onNodeWithText("Обновить").performClick()
        assertEquals(1, downloads)
        state.value = UpdateState.ReadyToInstall(info, null)
        onNodeWithText("Что нового").performClick()
        onNodeWithText("Что нового в v2.1.0").assertExists()
        onNodeWithText(info.changelog).assertExists()
    }
}
