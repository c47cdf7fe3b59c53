/*
 * Drives HomeViewModel.launchGame end to end against the servers standIns() starts, and judges
 * each launch by the collected console lines and the files in the game directory. Each test first
 * prepares an instance in InstanceRegistryManager: the first (default) one, or a new one from
 * custom. play then edits its heap and java path, launches it and polls launchState until Running
 * or Error. The servers open before each test and close after it, and the view model is disposed
 * first.
 */
package ru.torrazo.launcher.ui.viewmodel

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import ru.torrazo.launcher.TestFiles.zip
import ru.torrazo.launcher.TestHome
import ru.torrazo.launcher.auth.AuthManager
import ru.torrazo.launcher.auth.AuthSession
import ru.torrazo.launcher.auth.LoginResult
import ru.torrazo.launcher.error.LauncherError
import ru.torrazo.launcher.instance.InstanceRegistryManager
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.model.LoaderType
import ru.torrazo.launcher.standIns
import ru.torrazo.launcher.ui.screen.waitFor

/** Play as the UI presses it, against the stand-ins: the stand-in servers, the game stand-in and its loader installer. */
class PlayTest {
    private lateinit var servers: AutoCloseable
    /**
     * Being lazy, the view model is first built inside a test body, after start has already opened
     * the servers.
     */
    private val vm by lazy { HomeViewModel() }

    @BeforeEach fun start() { servers = standIns() }
    @AfterEach fun stop() { vm.dispose(); servers.close() }

    /**
     * All console lines joined with newlines; the tests search it for substrings and pass it as
     * the failure message, so a failed check prints the whole log.
     */
    private fun HomeViewModel.console() = consoleOutput.value.joinToString("\n")

    /** [id] with a small heap and this JVM's java, launched; waits for Running or Error. */
    private fun play(id: String, session: AuthSession? = null): Instance {
        // Sets the heap to 256 MB and the java path to the JVM running these tests, then reloads
        // the registry so that the Instance handed to launchGame carries both edits.
        InstanceRegistryManager.update(id) { it.copy(ramMb = 256, javaPath = Path.of(System.getProperty("java.home"), "bin", "java").toString()) }
        val inst = InstanceRegistryManager.load().instances.single { it.id == id }
        vm.launchGame(inst, "Steve", session)
        // Polls for up to 120 s for either end state; each caller then asserts which one it
        // expected.
        waitFor(120_000) { vm.launchState.value is LaunchState.Running || vm.launchState.value is LaunchState.Error }
        return inst
    }

    /**
     * The new instance's id is found by its name, and single fails the test unless exactly one
     * instance has that name.
     */
    private fun custom(name: String, mc: String, loader: LoaderType) =
        InstanceRegistryManager.createCustom(name, mc, loader).instances.single { it.name == name }.id

    private fun stopToIdle() {
        vm.stopGame()
        // Polls for up to 30 s until launchState is back to Idle, so the test ends with the game
        // stopped.
        waitFor(30_000) { vm.launchState.value == LaunchState.Idle }
    }

    @Test
    fun `Play on the default instance syncs, stages the mod, the game sends the ticket once and hello, Stop ends it`() {
        // The cast fails the test unless login returns LoginResult.Success.
        val session = (runBlocking { AuthManager(TestHome.dir).login("Steve", "steve-pass") } as LoginResult.Success).session
        val inst = play(InstanceRegistryManager.load().instances.first().id, session) // the default, server-managed one
        assertTrue(vm.launchState.value is LaunchState.Running, vm.console())
        // Running only shows that the process started; this line shows that the server's hello
        // reached the game.
        waitFor(30_000) { "[game] server sent altera:hello" in vm.console() }
        val console = vm.console()
        val mods = Files.list(InstanceRegistryManager.getGameDir(inst).resolve("mods")).use { s -> s.map { it.fileName.toString() }.toList() }
        assertTrue(mods.contains("altera-client.jar") && mods.any { it.startsWith("fabric-language-kotlin-") }, "$mods")
        assertTrue("[Мост] join-тикет передан игре" in console && "[fabric] Loading" in console, console)
        // Exactly one auth line is expected: the ticket is sent once, not on every event.
        assertEquals(1, console.lines().count { "[client] sent altera:auth " in it }, console)
        assertTrue("[client] sent altera:hello {\"v\":1,\"mod\":\"" in console, console)
        stopToIdle()
    }

    @Test
    fun `a Forge instance installs through the stand-in installer and starts`() {
        play(custom("Play Forge", "1.21.1", LoaderType.FORGE))
        assertTrue(vm.launchState.value is LaunchState.Running, vm.console())
        waitFor(30_000) { "[game] Minecraft 1.21.1" in vm.console() }
        val console = vm.console()
        // The installer line shows the version profile 1.21.1-forge-52.1.0 was written, and the
        // forge line shows BootstrapLauncher ran with the forgeclient target.
        assertTrue("[installer] wrote versions/1.21.1-forge-52.1.0/" in console && "[forge] forgeclient" in console, console)
        stopToIdle()
    }

    @Test
    fun `a game that crashes with a crash report ends in CrashDiagnoser's diagnosis`() {
        val id = custom("Play crash", "1.21.11", LoaderType.FABRIC)
        val dir = InstanceRegistryManager.getGameDir(InstanceRegistryManager.load().instances.single { it.id == id })
        // Adds a Fabric mod whose client entrypoint names a class that does not exist; the test
        // then expects LAUNCH_GENERIC_CRASH and one crash report.
        Files.write(Files.createDirectories(dir.resolve("mods")).resolve("broken.jar"),
            zip("fabric.mod.json" to """{"id":"broken","version":"1","entrypoints":{"client":["no.such.Entrypoint"]}}""".toByteArray()))
        play(id)
        waitFor(30_000) { vm.launchState.value is LaunchState.Error }
        assertEquals(LauncherError.LAUNCH_GENERIC_CRASH.code, (vm.launchState.value as LaunchState.Error).code, vm.console())
        assertEquals(1, Files.list(dir.resolve("crash-reports")).use { it.count() })
    }
}
