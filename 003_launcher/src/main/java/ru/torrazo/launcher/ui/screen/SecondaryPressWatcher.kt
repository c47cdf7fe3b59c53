/*
 * Pointer-input loop that sets showContextMenu to true whenever the secondary mouse button is
 * pressed.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType

@OptIn(ExperimentalComposeUiApi::class)
private suspend fun AwaitPointerEventScope.watchSecondaryPress(showContextMenu: MutableState<Boolean>) {
    // The loop never returns on its own and ends only when the enclosing coroutine is cancelled.
    // It ignores every other event and never resets the flag to false.
    while (true) {
        val event = awaitPointerEvent()
        if (event.type == PointerEventType.Press && event.button == PointerButton.Secondary) {
            showContextMenu.value = true
        }
    }
}
