package ru.torrazo.launcher.ui.screen

import java.nio.file.Files
import java.nio.file.Path
import ru.torrazo.launcher.TestHome
import ru.torrazo.launcher.TestServer
import ru.torrazo.launcher.instance.InstanceRegistryManager
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.model.LoaderType

/** Polls [done] with a generous bound, for work the view models run on their own IO scopes. */
fun waitFor(timeoutMs: Long = 60_000, done: () -> Boolean) {
    // The deadline is in nanoseconds: the default 60_000 ms becomes 60_000_000_000 ns.
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (!done()) {
        // On timeout this throws IllegalStateException("timed out").
        check(System.nanoTime() < end) { "timed out" }
        Thread.sleep(20)
    }
}

fun json(text: String) = TestServer.Reply(200, text.toByteArray(), mapOf("Content-Type" to "application/json"))

/** A custom instance in the shared test home, made active; [files] are written under its game dir. */
fun testInstance(name: String, vararg files: Pair<String, String>): Pair<Instance, Path> {
    // Touches the shared test home before the registry is used.
    TestHome.dir
    val inst = InstanceRegistryManager.createCustom(name, "1.21.1", LoaderType.VANILLA).instances.first { it.name == name }
    InstanceRegistryManager.setActive(inst.id)
    val game = InstanceRegistryManager.getGameDir(inst)
    // Parent folders are created, so nested paths like "saves/Остров/level.dat" work.
    files.forEach { (rel, text) -> game.resolve(rel).also { Files.createDirectories(it.parent) }.let { Files.writeString(it, text) } }
    return inst to game
}
