/*
 * Wraps requestClose as a no-argument function object, passing along the close-confirmation flag,
 * window state and application scope it was built with.
 */
package ru.torrazo.launcher

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState

internal class CloseRequestAction(
    private val askClose: MutableState<Boolean>,
    private val windowState: WindowState,
    private val applicationScope: ApplicationScope,
) : () -> Unit {
    override fun invoke()
    {
        requestClose(askClose, windowState, applicationScope)
    }

}
