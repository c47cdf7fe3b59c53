package ru.torrazo.launcher.ui.screen

import androidx.compose.runtime.MutableState
import ru.torrazo.launcher.api.SkinVariant

/**
 * Грузит в библиотеку выбранный скин под именем/моделью из диалога загрузки. Ошибку пишет в
 * [errorState], при успехе вызывает [onDone]. Имя перед отправкой обрезается от пробелов.
 */
internal suspend fun SkinLibraryController.uploadPendingSkin(
    up: PendingUpload,
    onDone: () -> Unit,
    nameState: MutableState<String>,
    slimState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    val bytes = up.bytes
    // A name made only of spaces is sent as an empty string.
    val name = nameState.value.trim()
    val variant = if (slimState.value) SkinVariant.SLIM else SkinVariant.CLASSIC
    val err = upload(bytes, name, variant)
    // The busy flag is cleared on success and on error alike. Raising it is left to the caller.
    busyState.value = false
    if (err == null) {
        onDone()
    } else {
        errorState.value = err
    }
}
