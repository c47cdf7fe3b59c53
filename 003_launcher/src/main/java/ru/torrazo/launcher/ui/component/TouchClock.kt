/*
 * Holds a counter and a drag flag, volatile for cross-thread visibility.
 */
package ru.torrazo.launcher.ui.component

internal class TouchClock {
    @Volatile var count: Int = 0
    @Volatile var dragging: Boolean = false
}
