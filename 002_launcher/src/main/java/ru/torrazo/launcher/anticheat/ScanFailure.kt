/*
 * Turns a stopped game-folder scan into an exception. Its message joins the reason's description,
 * the stage label and a bracketed diagnostic code. Callers supply a Reason, an Area and,
 * optionally, the ScanTarget that failed. Every other property is computed on each read from those
 * three. canDisable, canBrowseMods and canRestoreMods decide which recovery actions apply, and
 * guidance chooses the hint text.
 */
package ru.torrazo.launcher.anticheat

import ru.torrazo.launcher.error.LauncherError

class ScanFailure(
    val reason: Reason,
    val area: Area,
    val target: ScanTarget? = null
) : SecurityException(
    "${reason.description} Этап: ${area.label}. Запуск остановлен. " +
        "[${reason.error.code}-${area.name}-${reason.name}]"
) {
    val error: LauncherError get() = reason.error
    /**
     * Must match the bracketed suffix built in the constructor message, so both formats have to
     * change together; for example, FILE_LIMIT in MODS gives the GAME_SCAN_LIMIT code followed by
     * -MODS-FILE_LIMIT.
     */
    val diagnosticCode: String get() = "${error.code}-${area.name}-${reason.name}"
    /**
     * Same text as the exception message, minus the stop sentence and the diagnostic suffix.
     */
    val userMessage: String get() = "${reason.description} Этап: ${area.label}."
    /**
     * A null target always gives false. Scan-wide limits such as ENTRY_LIMIT, INPUT_LIMIT and
     * ITEM_LIMIT are not in the set, and neither are READ and ACCESS, so they never allow
     * disabling.
     */
    val canDisable: Boolean get() = target?.canDisable == true && reason in setOf(
        Reason.UNREADABLE,
        Reason.MALFORMED_METADATA,
        Reason.UNSUPPORTED_ARCHIVE,
        Reason.FILE_LIMIT,
        Reason.METADATA_LIMIT,
        Reason.DEPTH_LIMIT,
        Reason.CENTRAL_DIRECTORY_LIMIT,
        Reason.JSON_DEPTH_LIMIT,
        Reason.QUARANTINE
    )
    /**
     * Also inherits the target and reason checks of canDisable.
     */
    val canBrowseMods: Boolean get() = area == Area.MODS && canDisable
    /**
     * Needs no target and includes READ, but excludes every limit reason and QUARANTINE.
     */
    val canRestoreMods: Boolean get() = area == Area.MODS && reason in setOf(
        Reason.UNREADABLE,
        Reason.READ,
        Reason.MALFORMED_METADATA,
        Reason.UNSUPPORTED_ARCHIVE
    )

    /**
     * Branch order matters. The four reason checks run first, so QUARANTINE gets its own text even
     * when canDisable is true. MALFORMED_METADATA in MODS with a disablable target gets the mod
     * text plus the restore sentence, while FILE_LIMIT gets the mod text only. A FILE_LIMIT with
     * no target reaches the GAME_SCAN_LIMIT branch, and anything else falls back to error.hint.
     */
    val guidance: String get() = when {
        reason == Reason.TEMP_STORAGE ->
            "Освободите место на диске и проверьте доступ к временной папке системы. Затем повторите запуск."
        reason == Reason.ACCESS ->
            "Закройте архиватор или другую программу, которая занимает файл. Проверьте, не заблокировала ли его защита Windows."
        reason == Reason.SYMLINK ->
            "Замените символическую ссылку обычным файлом или папкой. Цель ссылки лаунчер не открывал."
        reason == Reason.QUARANTINE ->
            "Этот файл содержит запрещённую сигнатуру, но лаунчер не смог перенести его в карантин. Закройте программы, которые занимают файл, и отключите его."
        canDisable && area == Area.MODS ->
            "Если мод добавлен вручную, отключите этот файл и установите совместимую версию через Modrinth в лаунчере." +
                if (canRestoreMods) " Для штатных модов Альтеры нажмите «Восстановить моды сборки»." else ""
        canDisable && area == Area.RESOURCE_PACKS ->
            "Отключите этот ресурс-пак и повторите запуск. Отключённый файл сохранится в папке .altera-disabled внутри сборки."
        reason.error == LauncherError.GAME_SCAN_LIMIT ->
            "Превышен общий лимит проверки. Уберите из сборки лишние моды или ресурс-паки; последний проверяемый файл не обязательно повреждён."
        else -> error.hint
    }

    /**
     * label is shown after "Этап:", while the constant name goes into the diagnostic code, so
     * renaming a constant changes the codes.
     */
    enum class Area(val label: String) {
        INSTANCE("папка сборки"),
        MODS("моды"),
        RESOURCE_PACKS("ресурс-паки")
    }

    /**
     * Several reasons share one LauncherError, so only the reason name in the diagnostic code
     * tells them apart.
     */
    enum class Reason(val error: LauncherError, val description: String) {
        READ(
            LauncherError.GAME_SCAN_READ,
            "Не удалось прочитать файлы сборки."
        ),
        ACCESS(
            LauncherError.GAME_SCAN_READ,
            "Нет доступа к файлу или папке сборки."
        ),
        DIRECTORY(
            LauncherError.GAME_SCAN_READ,
            "Вместо папки сборки найден файл."
        ),
        UNREADABLE(
            LauncherError.GAME_SCAN_READ,
            "Архив повреждён или недоступен для чтения."
        ),
        MALFORMED_METADATA(
            LauncherError.GAME_SCAN_FORMAT,
            "Не удалось прочитать описание мода или ресурс-пака."
        ),
        UNSUPPORTED_ARCHIVE(
            LauncherError.GAME_SCAN_FORMAT,
            "Формат архива пока не поддерживается проверкой."
        ),
        FILE_LIMIT(
            LauncherError.GAME_SCAN_LIMIT,
            "Один из архивов превышает допустимый размер проверки."
        ),
        METADATA_LIMIT(
            LauncherError.GAME_SCAN_LIMIT,
            "Описание мода или ресурс-пака превышает допустимый размер."
        ),
        ENTRY_LIMIT(
            LauncherError.GAME_SCAN_LIMIT,
            "В архивах слишком много файлов для одной проверки."
        ),
        DEPTH_LIMIT(
            LauncherError.GAME_SCAN_LIMIT,
            "Вложенность архивов превышает допустимую глубину."
        ),
        EXPANDED_LIMIT(
            LauncherError.GAME_SCAN_LIMIT,
            "Распакованные данные превышают допустимый объём проверки."
        ),
        ARCHIVE_LIMIT(
            LauncherError.GAME_SCAN_LIMIT,
            "Слишком много вложенных архивов для одной проверки."
        ),
        INPUT_LIMIT(
            LauncherError.GAME_SCAN_LIMIT,
            "Общий объём архивов превышает допустимый объём проверки."
        ),
        CENTRAL_DIRECTORY_LIMIT(
            LauncherError.GAME_SCAN_LIMIT,
            "Список файлов внутри архива превышает допустимый размер."
        ),
        JSON_DEPTH_LIMIT(
            LauncherError.GAME_SCAN_LIMIT,
            "Описание мода или ресурс-пака имеет слишком большую вложенность."
        ),
        ITEM_LIMIT(
            LauncherError.GAME_SCAN_LIMIT,
            "В папке сборки слишком много файлов для одной проверки."
        ),
        SYMLINK(
            LauncherError.GAME_SCAN_LINK,
            "Проверка остановлена на символической ссылке."
        ),
        TEMP_STORAGE(
            LauncherError.GAME_SCAN_TEMP,
            "Не удалось создать временную копию для проверки."
        ),
        QUARANTINE(
            LauncherError.GAME_SCAN_QUARANTINE,
            "Не удалось изолировать запрещённый файл. Исходный файл сохранён."
        )
    }
}
