/*
 * Checks that a close request made while the game is running only raises the close prompt and does
 * not exit. PendingUpdate.gameRunning is global state, so the test sets it and restores it in
 * finally.
 */
package ru.torrazo.launcher

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import ru.torrazo.launcher.update.PendingUpdate

class MainTest {
    @Test
    fun `closing while the game runs asks first and does not quit`() {
        var exited = false
        // Records an exit request instead of ending the JVM.
        val app = object : ApplicationScope { override fun exitApplication() { exited = true } }
        val askClose = mutableStateOf(false)
        PendingUpdate.gameRunning = true
        try {
            // The window's close button and the title bar's take the same path.
            RequestCloseAction(askClose, WindowState(), app)()
            CloseRequestAction(askClose, WindowState(), app)()
        } finally {
            PendingUpdate.gameRunning = false
        }
        assertTrue(askClose.value)
        assertFalse(exited)
    }
}
