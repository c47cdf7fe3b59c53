/*
 * Enumerates four glass surface levels: panel, card, inset and control.
 */
package ru.torrazo.launcher.ui.glass

enum class GlassLevel {
    PANEL,
    CARD,
    INSET,
    CONTROL,
}
