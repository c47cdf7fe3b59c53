package ru.torrazo.launcher.instance

import ru.torrazo.launcher.model.Instance

/**
 * CLI-аргументы запуска клиента Minecraft: размер окна и quick play.
 */
object LaunchArgs {

    /** Минимальная минорная версия 1.x с поддержкой quick play. */
    private const val QUICK_PLAY_MIN_MINOR = 20

    private val RELEASE_VERSION = Regex("""^(\d+)\.(\d+)""")

    /** Размеры по умолчанию, если в [Instance] размеры окна не положительны. */
    private const val DEFAULT_WIDTH = 854
    private const val DEFAULT_HEIGHT = 480

    /** true, если версия поддерживает --quickPlaySingleplayer/--quickPlayMultiplayer. */
    fun supportsQuickPlay(mcVersion: String): Boolean {
        // Only the leading major.minor digits are matched, so snapshot names like "23w31a" or
        // other prefixes return false.
        val match = RELEASE_VERSION.find(mcVersion.trim()) ?: return false
        val major = match.groupValues[1].toIntOrNull() ?: return false
        val minor = match.groupValues[2].toIntOrNull() ?: return false
        // Any major above 1 qualifies; for 1.x only minor 20 and up, so "1.19.4" gives false and
        // "1.20.1" gives true.
        return major > 1 || (major == 1 && minor >= QUICK_PLAY_MIN_MINOR)
    }

    /**
     * Аргументы размера/полноэкранности окна. Fullscreen приоритетнее размеров.
     * Например, `["--fullscreen"]` или `["--width", "1280", "--height", "720"]`.
     */
    fun window(instance: Instance): List<String> {
        if (instance.fullscreen) return listOf("--fullscreen")
        // Zero or negative sizes fall back to 854x480; fullscreen has already returned above.
        val w = instance.windowWidth.takeIf { it > 0 } ?: DEFAULT_WIDTH
        val h = instance.windowHeight.takeIf { it > 0 } ?: DEFAULT_HEIGHT
        return listOf("--width", w.toString(), "--height", h.toString())
    }

    /**
     * Аргументы прямого входа в игру, если версия поддерживает quick play:
     * - пригодный [world] — `--quickPlaySingleplayer <world>`;
     * - иначе для серверного инстанса с непустым [serverAddress] —
     *   `--quickPlayMultiplayer <адрес>`;
     * - иначе пустой список.
     */
    fun quickPlay(instance: Instance, serverAddress: String, world: String? = null): List<String> {
        if (!supportsQuickPlay(instance.mcVersion)) return emptyList()
        // A usable world wins over the server address even for server-managed instances.
        quickPlayWorld(world)?.let { return listOf("--quickPlaySingleplayer", it) }
        if (!instance.serverManaged || serverAddress.isBlank()) return emptyList()
        // Blank addresses were rejected above; surrounding whitespace is trimmed so it does not
        // reach the argument.
        return listOf("--quickPlayMultiplayer", serverAddress.trim())
    }

    /**
     * Имя мира для `--quickPlaySingleplayer`, если оно пригодно как одна папка в
     * saves/. Пустой выбор, path-подобные значения и `.`/`..` отбрасываются;
     * существование папки не проверяется.
     */
    internal fun quickPlayWorld(world: String?): String? {
        val name = world?.ifBlank { null } ?: return null
        if (name == "." || name == "..") return null
        // Rejecting both separators keeps the name a single folder under saves/ on any OS, so
        // "a/b" or "..\\x" are dropped.
        if (name.any { it == '/' || it == '\\' }) return null
        return name
    }
}
