package ru.torrazo.launcher.ui.component

import androidx.compose.ui.graphics.Color

/** Title and subtitle lines, each with its own color. */
internal data class Quad(
    val title: String,
    val titleColor: Color,
    val subtitle: String,
    val subColor: Color,
)
