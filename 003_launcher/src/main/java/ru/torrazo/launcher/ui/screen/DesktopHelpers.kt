package ru.torrazo.launcher.ui.screen

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import org.jetbrains.skia.Image
import ru.torrazo.launcher.ui.component.openConsentLink

/** Открывает ссылку в браузере по умолчанию; ошибки глушатся. */
internal fun openUrl(url: String) = openConsentLink(url)

/** Открывает папку в файловом менеджере. */
internal fun openFolder(dir: File) {
    runCatching { Desktop.getDesktop().open(dir) }
}

/** Показывает файл в его папке; где это не поддержано — открывает папку. */
internal fun revealInFolder(file: File) {
    val desktop = runCatching { Desktop.getDesktop() }.getOrNull() ?: return
    if (desktop.isSupported(Desktop.Action.BROWSE_FILE_DIR)) runCatching { desktop.browseFileDirectory(file) }
    else openFolder(file.parentFile)
}

/** Переносит файл или папку в корзину; false, если не вышло. */
internal fun moveToTrash(file: File): Boolean =
    // moveToTrash can throw on unsupported platforms; any exception counts as a failed delete.
    runCatching { Desktop.getDesktop().moveToTrash(file) }.getOrDefault(false)

/** Диалог выбора PNG-файла; null, если выбор отменён. */
internal fun pickPng(): File? {
    val dialog = FileDialog(null as Frame?, "Иконка сборки", FileDialog.LOAD)
    dialog.setFilenameFilter { _, name -> name.lowercase().endsWith(".png") }
    dialog.file = "*.png"
    dialog.isVisible = true
    // dialog.files is filled only by a click in the list; file/directory also hold a typed name.
    return dialog.file?.let { File(dialog.directory, it) }
}

/** Читает картинку по пути файла. */
internal fun loadIcon(path: String): ImageBitmap = Image.makeFromEncoded(File(path).readBytes()).toComposeImageBitmap()
