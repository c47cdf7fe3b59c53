package ru.torrazo.launcher.ui.screen

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.torrazo.launcher.skin.SkinPng

/**
 * Читает и проверяет выбранный файл скина, после чего складывает загрузку в [pending] — её потом
 * подберёт диалог загрузки скина (имя/модель). Байты читаются в IO; файл больше 131072 байт
 * или нечитаемый отсекается сразу, без PNG-проверки.
 */
internal suspend fun SkinLibraryController.pickSkinFile(
    file: File,
    pending: MutableState<PendingUpload?>,
) {
    // The size check runs before reading so a large file is never loaded. An I/O error also
    // becomes null.
    val bytes = withContext(Dispatchers.IO) {
        runCatching { if (file.length() > 131072L) null else file.readBytes() }
            .getOrNull()
    }
    // Null bytes, from either oversize or a read error, are reported with the size message and
    // skip the PNG check.
    when (val check = if (bytes == null) {
        SkinPng.Check.Bad("Файл больше 128 КБ — это не похоже на скин")
    } else {
        SkinPng.check(bytes)
    }) {
        is SkinPng.Check.Bad -> notice = check.reason
        is SkinPng.Check.Ok -> pending.value = PendingUpload(bytes!!, file.nameWithoutExtension, check.slimGuess)
    }
}
