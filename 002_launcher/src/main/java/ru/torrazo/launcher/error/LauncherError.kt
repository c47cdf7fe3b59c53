/*
 * Codes are grouped by hundreds per category: 1xx is NETWORK, 2xx JAVA, 3xx GAME_FILES, 4xx
 * LAUNCH, 5xx UPDATE, 6xx AUTH, 7xx ENVIRONMENT, and 900 is the OTHER fallback. A new entry should
 * follow that scheme and use a code no other entry has.
 */
package ru.torrazo.launcher.error

/**
 * Каталог всех предвиденных ошибок лаунчера.
 *
 * Код (3 цифры) — идентификатор ошибки, его можно найти через [byCode].
 * [userMessage] — короткая понятная русская фраза, [hint] — что сделать,
 * [retryable] — имеет ли смысл повторить попытку.
 */
enum class LauncherError(
    val code: Int,
    val category: ErrorCategory,
    val userMessage: String,
    val hint: String,
    val retryable: Boolean = false,
) {
    // --- NET: сеть и загрузки ---
    NET_NO_CONNECTION(
        code = 101,
        category = ErrorCategory.NETWORK,
        userMessage = "Нет связи с сервером Altera",
        hint = "Проверьте интернет и попробуйте снова.",
        retryable = true,
    ),
    /**
     * A timeout shares the NETWORK category and the retryable flag with a missing connection, but
     * it has its own code 102, so support can tell the two apart.
     */
    NET_TIMEOUT(
        code = 102,
        category = ErrorCategory.NETWORK,
        userMessage = "Сервер не отвечает",
        hint = "Соединение нестабильно — повторите попытку.",
        retryable = true,
    ),
    NET_ASSETS(
        code = 103,
        category = ErrorCategory.NETWORK,
        userMessage = "Не удалось скачать ресурсы игры",
        hint = "Повторите запуск — загрузка продолжится с места обрыва.",
        retryable = true,
    ),
    /**
     * The hint for 104 mentions the antivirus or firewall, unlike the other download errors,
     * because blocked library downloads often come from local filtering rather than the server.
     */
    NET_LIBRARIES(
        code = 104,
        category = ErrorCategory.NETWORK,
        userMessage = "Не удалось скачать библиотеки игры",
        hint = "Повторите запуск. Если не помогает — проверьте антивирус/файрвол.",
        retryable = true,
    ),
    NET_MODS(
        code = 105,
        category = ErrorCategory.NETWORK,
        userMessage = "Не удалось скачать моды сборки",
        hint = "Повторите запуск — моды докачаются.",
        retryable = true,
    ),
    /**
     * A corrupt download is still filed under NETWORK (106), not GAME_FILES. Its hint promises a
     * re-download, so the flag is true.
     */
    NET_CORRUPT_FILE(
        code = 106,
        category = ErrorCategory.NETWORK,
        userMessage = "Файл скачался повреждённым",
        hint = "Повторите запуск — лаунчер перекачает файл заново.",
        retryable = true,
    ),
    NET_MANIFEST(
        code = 107,
        category = ErrorCategory.NETWORK,
        userMessage = "Не удалось получить данные сборки",
        hint = "Повторите попытку чуть позже.",
        retryable = true,
    ),
    /**
     * This is the only NETWORK entry with retryable false. Its hint says no action is needed, so
     * the user is not offered a retry for a report they did not start.
     */
    NET_VIOLATION_REPORT(
        code = 108,
        category = ErrorCategory.NETWORK,
        userMessage = "Отчёт античита не доставлен",
        hint = "Действий не требуется.",
        retryable = false,
    ),

    // --- JAVA: установка/подготовка Java ---
    JAVA_DOWNLOAD_FAILED(
        code = 201,
        category = ErrorCategory.JAVA,
        userMessage = "Не удалось установить Java",
        hint = "Повторите запуск. Если повторяется — проверьте интернет/антивирус.",
        retryable = true,
    ),
    /**
     * Despite the name, 202 is retryable: its hint tells the user that a suitable Java 21 will be
     * fetched, so simply relaunching is the expected remedy.
     */
    JAVA_TOO_NEW(
        code = 202,
        category = ErrorCategory.JAVA,
        userMessage = "Системная Java несовместима с игрой",
        hint = "Лаунчер скачает подходящую Java 21 — повторите запуск.",
        retryable = true,
    ),
    JAVA_EXTRACT_FAILED(
        code = 203,
        category = ErrorCategory.JAVA,
        userMessage = "Не удалось распаковать Java",
        hint = "Проверьте свободное место и антивирус, затем повторите.",
        retryable = true,
    ),
    /**
     * The hint for 204 asks for a launcher restart rather than a plain retry, although the flag is
     * still true.
     */
    JAVA_NOT_FOUND(
        code = 204,
        category = ErrorCategory.JAVA,
        userMessage = "Java для игры не найдена",
        hint = "Перезапустите лаунчер, чтобы он доустановил Java.",
        retryable = true,
    ),

    // --- GAME: целостность файлов игры ---
    GAME_CLIENT_JAR(
        code = 301,
        category = ErrorCategory.GAME_FILES,
        userMessage = "Файл игры повреждён",
        hint = "Повторите запуск — лаунчер перекачает игру.",
        retryable = true,
    ),
    GAME_NATIVES(
        code = 302,
        category = ErrorCategory.GAME_FILES,
        userMessage = "Не удалось подготовить файлы движка",
        hint = "Повторите запуск.",
        retryable = true,
    ),
    /**
     * 303 is one of several hints that embed their own code (303, 401, 406, 701, 900). If such an
     * entry's code changes, the text in its hint must be changed to match.
     */
    GAME_LOADER_FABRIC(
        code = 303,
        category = ErrorCategory.GAME_FILES,
        userMessage = "Не удалось установить Fabric",
        hint = "Повторите запуск. Если повторяется — напишите в поддержку код 303.",
        retryable = true,
    ),
    GAME_ASSET_INDEX(
        code = 304,
        category = ErrorCategory.GAME_FILES,
        userMessage = "Не удалось подготовить ресурсы",
        hint = "Повторите запуск.",
        retryable = true,
    ),
    /**
     * Scan read failures (305) are retryable because locked files may be released. The format,
     * limit and link cases below are not, since their hints ask the user to move or replace files
     * first.
     */
    GAME_SCAN_READ(
        code = 305,
        category = ErrorCategory.GAME_FILES,
        userMessage = "Не удалось прочитать файлы сборки",
        hint = "Закройте программы, которые могут занимать файлы сборки, и повторите запуск. " +
            "Если ошибка осталась — скопируйте код для поддержки.",
        retryable = true,
    ),
    GAME_SCAN_FORMAT(
        code = 306,
        category = ErrorCategory.GAME_FILES,
        userMessage = "Не удалось проверить архив сборки",
        hint = "Если добавляли моды или ресурс-паки, временно перенесите их из сборки. " +
            "Для стандартной сборки передайте код в поддержку.",
        retryable = false,
    ),
    /**
     * 307 covers a scan that ran past some limit. Retrying without removing files would hit the
     * same limit, which matches retryable false.
     */
    GAME_SCAN_LIMIT(
        code = 307,
        category = ErrorCategory.GAME_FILES,
        userMessage = "Превышен лимит проверки сборки",
        hint = "Временно перенесите лишние моды и ресурс-паки из сборки. " +
            "Если ничего не добавляли — передайте код в поддержку.",
        retryable = false,
    ),
    /**
     * 308 is raised when a link is found instead of a regular file. It is marked non-retryable
     * because the hint requires the user to change the build contents.
     */
    GAME_SCAN_LINK(
        code = 308,
        category = ErrorCategory.GAME_FILES,
        userMessage = "В сборке обнаружена ссылка вместо файла",
        hint = "Используйте обычные файлы и папки сборки. " +
            "Если не меняли их — передайте код в поддержку.",
        retryable = false,
    ),
    GAME_SCAN_TEMP(
        code = 309,
        category = ErrorCategory.GAME_FILES,
        userMessage = "Недоступна временная папка для проверки",
        hint = "Проверьте свободное место и доступ к временной папке системы, затем повторите запуск.",
        retryable = true,
    ),
    /**
     * Per the hint, a failed quarantine leaves the forbidden file in place and stops the launch.
     * It is retryable because closing programs that hold the file may let it succeed.
     */
    GAME_SCAN_QUARANTINE(
        code = 310,
        category = ErrorCategory.GAME_FILES,
        userMessage = "Не удалось изолировать запрещённый файл",
        hint = "Файл оставлен на месте, запуск остановлен. " +
            "Закройте программы, которые могут занимать файлы сборки, и повторите.",
        retryable = true,
    ),

    // --- LAUNCH: старт самой игры ---
    LAUNCH_GENERIC_CRASH(
        code = 401,
        category = ErrorCategory.LAUNCH,
        userMessage = "Игра неожиданно закрылась",
        hint = "Откройте логи и пришлите их в поддержку с кодом 401.",
        retryable = true,
    ),
    /**
     * 402 is non-retryable because the hint requires changing the memory setting; relaunching
     * unchanged would fail the same way.
     */
    LAUNCH_OUT_OF_MEMORY(
        code = 402,
        category = ErrorCategory.LAUNCH,
        userMessage = "Игре не хватило памяти",
        hint = "Уменьшите выделенную память в настройках (или закройте другие программы).",
        retryable = false,
    ),
    LAUNCH_MOD_CONFLICT(
        code = 403,
        category = ErrorCategory.LAUNCH,
        userMessage = "Конфликт модов",
        hint = "Сбросьте моды сборки в настройках и запустите снова.",
        retryable = true,
    ),
    /**
     * 404's hint announces a switch to the integrated GPU before the user presses retry, so the
     * flag must stay true for that offer to make sense.
     */
    LAUNCH_GPU_DRIVER(
        code = 404,
        category = ErrorCategory.LAUNCH,
        userMessage = "Ошибка видеодрайвера",
        hint = "Переключаемся на встроенную видеокарту — нажмите «Повторить». " +
            "Если не поможет — обновите драйвер видеокарты; не запускайте по RDP/в виртуалке.",
        retryable = true,
    ),
    /**
     * 405 and 202 both concern Java but sit in different categories: 202 is detected while
     * preparing Java, 405 after the game has started.
     */
    LAUNCH_WRONG_JAVA(
        code = 405,
        category = ErrorCategory.LAUNCH,
        userMessage = "Игра запустилась не на той Java",
        hint = "Перезапустите лаунчер — он выберет встроенную Java 21.",
        retryable = true,
    ),
    /**
     * 406 and 701 both point at non-ASCII Windows user names. Both are non-retryable and refer the
     * user to support with the code.
     */
    LAUNCH_NATIVES_LOAD(
        code = 406,
        category = ErrorCategory.LAUNCH,
        userMessage = "Движок не загрузился",
        hint = "Часто из-за кириллицы в имени пользователя Windows — напишите код 406 в поддержку.",
        retryable = false,
    ),

    // --- UPDATE: самообновление лаунчера ---
    UPDATE_DOWNLOAD(
        code = 501,
        category = ErrorCategory.UPDATE,
        userMessage = "Не удалось скачать обновление",
        hint = "Повторите, или скачайте новую версию с сайта.",
        retryable = true,
    ),
    UPDATE_APPLY(
        code = 502,
        category = ErrorCategory.UPDATE,
        userMessage = "Не удалось установить обновление",
        hint = "Скачайте установщик с сайта и запустите вручную.",
        retryable = false,
    ),
    /**
     * A failed signature check (503) must not be retried automatically. The hint points only to a
     * manual install from the official site.
     */
    UPDATE_VERIFY(
        code = 503,
        category = ErrorCategory.UPDATE,
        userMessage = "Обновление не прошло проверку подписи",
        hint = "Скачайте установщик только с официального сайта.",
        retryable = false,
    ),

    // --- AUTH: вход ---
    AUTH_LOGIN(
        code = 601,
        category = ErrorCategory.AUTH,
        userMessage = "Не удалось войти",
        hint = "Проверьте логин и пароль.",
        retryable = true,
    ),
    /**
     * Only AUTH_LOGIN (601) among the AUTH entries is retryable. The whitelist and lockout cases
     * need action outside the launcher or waiting, so they are false.
     */
    AUTH_WHITELIST(
        code = 602,
        category = ErrorCategory.AUTH,
        userMessage = "Вас нет в списке доступа",
        hint = "Пройдите вход на сайте / проверку правил.",
        retryable = false,
    ),
    AUTH_LOCKOUT(
        code = 603,
        category = ErrorCategory.AUTH,
        userMessage = "Вход временно заблокирован",
        hint = "Подождите и попробуйте позже.",
        retryable = false,
    ),

    // --- ENV: окружение и среда пуска ---
    ENV_NON_ASCII_PATH(
        code = 701,
        category = ErrorCategory.ENVIRONMENT,
        userMessage = "Путь содержит недопустимые символы",
        hint = "Имя пользователя Windows с кириллицей мешает игре — напишите код 701 в поддержку.",
        retryable = false,
    ),
    ENV_NO_PERMISSION(
        code = 702,
        category = ErrorCategory.ENVIRONMENT,
        userMessage = "Нет прав на запись файлов",
        hint = "Разрешите лаунчер в антивирусе / «Контролируемом доступе к папкам».",
        retryable = true,
    ),
    /**
     * Unlike 701, the other ENVIRONMENT entries are retryable because the user can fix permissions
     * or free space and try again.
     */
    ENV_DISK_SPACE(
        code = 703,
        category = ErrorCategory.ENVIRONMENT,
        userMessage = "Недостаточно места на диске",
        hint = "Освободите несколько ГБ и повторите.",
        retryable = true,
    ),

    // --- Фоллбэк: неизвестная и непредвиденная ошибка ---
    UNKNOWN(
        code = 900,
        category = ErrorCategory.OTHER,
        userMessage = "Непредвиденная ошибка",
        hint = "Откройте логи и пришлите их в поддержку с кодом 900.",
        retryable = true,
    );

    /**
     * The companion object is initialised after all enum constants exist, so `entries` already
     * holds every constant when the lookup map is built.
     */
    companion object {
        /**
         * `associateBy` keeps the last entry for a repeated key, so a duplicate code would
         * silently hide the earlier constant from lookup. The private map and the public function
         * share the name `byCode`, which Kotlin allows for a property and a function.
         */
        private val byCode = entries.associateBy { it.code }

        /** Найти ошибку по коду (например, 301 → [GAME_CLIENT_JAR]); null, если кода нет. */
        fun byCode(code: Int): LauncherError? = byCode[code]
    }
}
