/*
 * Forwards an already built shortcut Result to onResult unchanged.
 */
package ru.torrazo.launcher.ui.viewmodel

import java.nio.file.Path

import kotlin.Result

internal fun createShortcutResult(
    onResult: (Result<Path>) -> Unit,
    result: Result<Path>,
) = onResult(result)
