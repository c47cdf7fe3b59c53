/*
 * A parameterless action that writes its screenshot into the shared selected state, replacing any
 * earlier selection.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.runtime.MutableState

import ru.torrazo.launcher.screenshot.Screenshot

private class ScreenshotSelectAction(private val shot: Screenshot, private val selected: MutableState<Screenshot?>) : () -> Unit {
    override fun invoke() {
        selected.value = shot
    }
}
