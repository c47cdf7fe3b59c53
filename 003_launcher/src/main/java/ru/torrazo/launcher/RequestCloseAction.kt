/*
 * Wraps requestClose as a no-argument function object, passing the same three values as
 * CloseRequestAction, so both behave alike.
 */
package ru.torrazo.launcher

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState

internal class RequestCloseAction(
    private val askClose: MutableState<Boolean>,
    private val windowState: WindowState,
    private val applicationScope: ApplicationScope,
) : () -> Unit {
    override fun invoke() {
        requestClose(askClose, windowState, applicationScope)
    }

}
