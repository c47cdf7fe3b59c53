package ru.torrazo.launcher.ui.viewmodel

/* ------- ViewModel ------- */

/** Предел размера иконки — 4 МБ. */
private const val MAX_ICON_BYTES = 4L * 1024 * 1024

/** Первые восемь байт любого валидного PNG. */
private val PNG_MAGIC = byteArrayOf(
    0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(),
    0x0D, 0x0A, 0x1A, 0x0A,
)

/** Шаблон имени файла иконки. */
private val ICON_FILE = Regex("""icon-\d+\.png""")
