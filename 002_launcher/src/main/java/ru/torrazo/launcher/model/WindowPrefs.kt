/*
 * Serializable window size, optional position and maximized flag; fields absent when decoding
 * default to 1100×720, null position, not maximized.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

@Serializable
data class WindowPrefs(
    val width: Int = 1100,
    val height: Int = 720,
    val x: Int? = null,
    val y: Int? = null,
    val maximized: Boolean = false,
)
