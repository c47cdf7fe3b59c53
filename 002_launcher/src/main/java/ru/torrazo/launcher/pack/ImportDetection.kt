package ru.torrazo.launcher.pack

/** Результат определения источника сборки. */
sealed interface ImportDetection {
    /**
     * Holds one or more candidates; an empty list is not excluded by this type.
     */
    data class Found(val candidates: List<ImportCandidate>) : ImportDetection
    /** Папку не удалось распознать как сборку; [reason] — понятное пользователю объяснение. */
    data class NotRecognized(val reason: String) : ImportDetection
}
