/*
 * Two corner shape options, sharp or round, with no other shape data.
 */
package ru.torrazo.launcher.ui.theme

enum class CornerStyle { SHARP, ROUND }
