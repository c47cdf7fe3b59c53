package ru.torrazo.launcher.ui.component

/** How much of the skin to show for the avatar. */
enum class SkinFraming {
    /**
     * Shows the whole skin render rather than a cropped portion.
     */
    FULL,
    BUST,
}
