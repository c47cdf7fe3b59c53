/*
 * Wraps quit as a no-argument function object bound to the given window state and application
 * scope.
 */
package ru.torrazo.launcher

import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState

internal class QuitAction(
    private val windowState: WindowState,
    private val applicationScope: ApplicationScope,
) : () -> Unit {
    override fun invoke() {
        quit(windowState, applicationScope)
    }

}
