/*
 * Holds the outcome of the launch-directory check: either Ok, or one of three warnings that each
 * keep the checked path and the message to show.
 */
package ru.torrazo.launcher.system

/**
 * Результат проверки директории запуска.
 */
sealed class TranslocationResult {
    data object Ok : TranslocationResult()
    data class Translocated(val currentPath: String, val message: String) : TranslocationResult()
    data class UnsafePath(val currentPath: String, val message: String) : TranslocationResult()
    data class ReadOnly(val currentPath: String, val message: String) : TranslocationResult()

    val isWarning: Boolean get() = this !is Ok
    /**
     * The when lists every subclass, so it returns null exactly when isWarning is false.
     */
    val warningMessage: String? get() = when (this) {
        is Ok -> null
        is Translocated -> message
        is UnsafePath -> message
        is ReadOnly -> message
    }
}
