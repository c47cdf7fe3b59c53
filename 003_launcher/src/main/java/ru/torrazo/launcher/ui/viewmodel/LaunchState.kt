package ru.torrazo.launcher.ui.viewmodel

import ru.torrazo.launcher.anticheat.ScanFailure

/**
 * Observable state of game launching process.
 */
sealed class LaunchState {
    /**
     * Carries no data, so every Idle value is the same single object and compares equal.
     */
    data object Idle : LaunchState()

    /**
     * [progress] — доля выполнения или `-1f`, когда она неизвестна.
     * [status] — человеко-читаемая подсказка.
     */
    data class Launching(
        val status: String,
        val progress: Float = -1f,
    ) : LaunchState()

    /**
     * Игра запущена; [pid] — идентификатор её процесса.
     */
    data class Running(val pid: Long) : LaunchState()

    /**
     * Only message is required. Every other field defaults to null or false, so an error built
     * from a message alone is not retryable and carries no code, scan failure or instance.
     */
    data class Error(
        val message: String,
        val code: Int? = null,
        val retryable: Boolean = false,
        val diagnosticCode: String? = null,
        val scanFailure: ScanFailure? = null,
        val instanceId: String? = null,
        val fileDisabled: Boolean = false,
        val dismissible: Boolean = false,
    ) : LaunchState()
}
