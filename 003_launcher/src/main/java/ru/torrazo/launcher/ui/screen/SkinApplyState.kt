package ru.torrazo.launcher.ui.screen

/** Статус применения скина: [targetId] — к какому скину относится,
 *  [phase] — этап, [text] — текст для показа. */
internal data class SkinApplyState(
    val targetId: Long?,
    val phase: Phase,
    val text: String,
) {
    /**
     * targetId may be null, so a state need not refer to any skin.
     */
    enum class Phase {
        PENDING,
        DONE,
        SAVED,
        LATE,
        FAILED,
    }
}
