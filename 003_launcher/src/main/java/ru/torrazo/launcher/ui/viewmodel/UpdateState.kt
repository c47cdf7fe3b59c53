package ru.torrazo.launcher.ui.viewmodel

import java.nio.file.Path
import ru.torrazo.launcher.model.UpdateInfo

/**
 * Состояние самообновления.
 *
 * - [Idle] — ничего не происходит.
 * - [Available] — есть обновление.
 * - [Downloading] — обновление скачивается.
 * - [ReadyToInstall] — скачано, готово к установке.
 * - [Installing] — устанавливается.
 * - [Error] — произошла ошибка.
 * - [Dismissed] — обновление скрыто.
 */
sealed class UpdateState {
    data object Idle : UpdateState()
    data class Available(
        val info: UpdateInfo,
        val mandatory: Boolean = false
    ) : UpdateState()
    /**
     * Progress is carried per state instance, so each update publishes a new Downloading value.
     */
    data class Downloading(
        val info: UpdateInfo,
        val progress: Float,
        val mandatory: Boolean = false,
        val silent: Boolean = false
    ) : UpdateState()
    data class ReadyToInstall(
        val info: UpdateInfo,
        val file: Path?,
        val mandatory: Boolean = false,
        val delta: Boolean = false
    ) : UpdateState()
    data object Installing : UpdateState()
    data class Error(val message: String) : UpdateState()
    /**
     * Dismissed differs from Idle: it marks an update the user closed.
     */
    data object Dismissed : UpdateState()
}
