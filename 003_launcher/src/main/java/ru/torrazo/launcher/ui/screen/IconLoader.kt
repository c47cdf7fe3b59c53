/*
 * Delegates instance icon loading to loadIcon with the path unchanged.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.ui.graphics.ImageBitmap

internal fun loadInstanceIcon(path: String): ImageBitmap = loadIcon(path)
