package ru.torrazo.launcher.patch

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Locale

/**
 * Встраивает сервер Altera в список многопользователей Minecraft напрямую
 * в `servers.dat` каждого экземпляра.
 */
object ServerInjector {

    const val SERVER_IP = "play.game-host.example"

    /**
     * Адреса, под которыми раньше ставили наш сервер. Если в servers.dat
     * найдена такая запись — не добавляем дубль рядом, а переписываем её адрес
     * на нужный.
     */
    val LEGACY_SERVER_IPS = setOf("play.game-host-old.example")
    const val SERVER_NAME = "§5✦ §fAltera RP §5✦"

    /** Зона наших адресов: любой поддомен основного домена. */
    private const val LABEL_ZONE = ".game-host.example"

    /**
     * Запись относится к Altera RP, если у неё наш основной адрес, любой
     * легаси-адрес либо любой поддомен нашей зоны *вместе с нашим именем*.
     * Левый сервер с другим именем НЕ трогаем.
     */
    private fun isOurs(entry: NbtIO.NbtCompound): Boolean {
        // Lowercased because SERVER_IP and LEGACY_SERVER_IPS are written in lower case and
        // compared exactly.
        val ip = entry.getString("ip").lowercase()
        return ip == SERVER_IP ||
            ip in LEGACY_SERVER_IPS ||
            (ip.endsWith(LABEL_ZONE) && entry.getString("name") == SERVER_NAME)
    }

    /**
     * @param address адрес сервера, под которым записать Altera RP.
     * @return true если файл был изменён.
     */
    fun inject(
        mcDir: Path,
        address: String = SERVER_IP,
        log: (String) -> Unit = {}
    ): Boolean = try {
        val serversFile = mcDir.resolve("servers.dat")
        val root = if (Files.exists(serversFile)) NbtIO.readFile(serversFile)
            else NbtIO.NbtCompound().also {
                // Element type 10 is the NBT compound tag, which every server entry is.
                it.putList("servers", NbtIO.NbtList(NbtIO.TAG_COMPOUND))
            }

        // Handles an existing file that has no "servers" list.
        val list = root.getList("servers")
            ?: NbtIO.NbtList(NbtIO.TAG_COMPOUND).also { root.putList("servers", it) }

        val ip = address.lowercase()
        // Comparison ignores case, so an entry already holding the address in any casing leaves
        // the file untouched and returns false.
        if (list.items.any { it is NbtIO.NbtCompound && it.getString("ip").equals(ip, true) }) {
            false
        } else {
            // Своя запись с другим адресом (легаси или поддомен нашей зоны) —
            // переписываем на нужный, без дубля и с сохранением позиции.
            val existingOurs = list.items.firstOrNull { it is NbtIO.NbtCompound && isOurs(it) }
                    as? NbtIO.NbtCompound

            if (existingOurs != null) {
                existingOurs.putString("ip", ip)
                // No exists check is needed here: a matching entry can only come from a file that
                // was read, so servers.dat exists.
                Files.copy(serversFile, mcDir.resolve("servers.dat.bak"),
                    StandardCopyOption.REPLACE_EXISTING)
                NbtIO.writeFile(serversFile, root)
                log("  ✓ Адрес сервера обновлён: $ip")
            } else {
                val entry = NbtIO.NbtCompound().apply {
                    putString("ip", ip)
                    putString("name", SERVER_NAME)
                    putByte("acceptTextures", 1)
                }
                // Index 0 puts the server first in the multiplayer list.
                list.items.add(0, entry) // в начало списка
                // On a fresh install there is nothing to back up.
                if (Files.exists(serversFile)) {
                    Files.copy(serversFile, mcDir.resolve("servers.dat.bak"),
                        StandardCopyOption.REPLACE_EXISTING)
                }
                NbtIO.writeFile(serversFile, root)
                log("  ✓ Сервер добавлен: $SERVER_NAME")
            }
            true
        }
    } catch (e: Exception) {
        // Any read or write error is only logged, and the result reports no change.
        log("  ⚠ Не удалось добавить сервер: ${e.message}")
        false
    }
}
