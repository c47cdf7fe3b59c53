/*
 * vanilla serves a version manifest, version JSON, asset index, natives library and client jar.
 * Every hash and size in them is computed from the bytes served. instance stores an instance with
 * a small heap and the test JVM's own java executable. The first test follows LaunchState from
 * Idle to Running and back, with PendingUpdate.gameRunning set and then cleared. The second test
 * shows a bad mod on a server-managed instance stopping the launch with an Error, and
 * disableProblemFile moving the file away.
 */
package ru.torrazo.launcher.ui.viewmodel

import java.nio.file.Files
import java.nio.file.Path
import javax.tools.ToolProvider
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import ru.torrazo.launcher.TestFiles.hash
import ru.torrazo.launcher.TestFiles.zip
import ru.torrazo.launcher.TestHome
import ru.torrazo.launcher.TestServer
import ru.torrazo.launcher.instance.InstanceRegistryManager
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.model.LoaderType
import ru.torrazo.launcher.model.PlatformInfo
import ru.torrazo.launcher.ui.screen.waitFor
import ru.torrazo.launcher.update.PendingUpdate

/** Launches through the home view model against a one-class "game" on loopback Mojang: it runs until gameDir/quit appears. */
class HomeViewModelTest {
    init { TestHome.dir }

    private fun TestServer.vanilla(mc: String) {
        // Main is compiled at test time with the running JDK's compiler into a temp dir.
        val src = Files.createTempDirectory("game")
        val file = Files.writeString(src.resolve("Main.java"), """package net.minecraft.client.main; public class Main {
            public static void main(String[] a) throws Exception { while (!java.nio.file.Files.exists(java.nio.file.Path.of("quit"))) Thread.sleep(20); } }""")
        // A return value of 0 is the compiler's success status.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", src.toString(), file.toString()))
        // The client jar holds only the Main class, under the package that the version JSON names
        // as mainClass.
        val client = zip("net/minecraft/client/main/Main.class" to Files.readAllBytes(src.resolve("net/minecraft/client/main/Main.class")))
        val index = """{"objects":{}}"""
        val natives = zip("liblwjgl.so" to ByteArray(16))
        // np uses the host's native classifier, matching the library name given in the version
        // JSON.
        val np = "org/lwjgl/lwjgl/3.3.3/lwjgl-3.3.3-${PlatformInfo.detect().nativeClassifier}.jar"
        json("GET /piston-meta.mojang.com/mc/game/version_manifest_v2.json") {
            """{"versions":[{"id":"$mc","type":"release","url":"https://piston-meta.mojang.com/v1/packages/v/$mc.json"}]}"""
        }
        // Each sha1 and size is computed from the exact bytes served, so the downloads match their
        // listed hashes.
        json("GET /piston-meta.mojang.com/v1/packages/v/$mc.json") {
            """{"id":"$mc","mainClass":"net.minecraft.client.main.Main","libraries":[{"name":"org.lwjgl:lwjgl:3.3.3:${PlatformInfo.detect().nativeClassifier}",
            "downloads":{"artifact":{"path":"$np","url":"https://libraries.minecraft.net/$np","sha1":"${hash("SHA-1", natives)}","size":${natives.size}}}}],
            "assetIndex":{"id":"1","url":"https://piston-meta.mojang.com/v1/packages/i/1.json","sha1":"${hash("SHA-1", index.toByteArray())}","size":${index.length}},
            "downloads":{"client":{"url":"https://piston-data.mojang.com/c/client.jar","sha1":"${hash("SHA-1", client)}","size":${client.size}}}}"""
        }
        json("GET /piston-meta.mojang.com/v1/packages/i/1.json") { index }
        route("GET /piston-data.mojang.com/c/client.jar") { TestServer.Reply(200, client) }
        route("GET /libraries.minecraft.net/$np") { TestServer.Reply(200, natives) }
    }

    private fun instance(name: String, managed: Boolean): Instance {
        val id = InstanceRegistryManager.createCustom(name, "1.21.1", LoaderType.VANILLA).instances.single { it.name == name }.id
        InstanceRegistryManager.update(id) {
            // ramMb 256 keeps the child JVM small, and javaPath points at the JVM running the
            // tests.
            it.copy(serverManaged = managed, ramMb = 256, javaPath = Path.of(System.getProperty("java.home"), "bin", "java").toString())
        }
        // Returns the instance reread from the registry, so the update is applied.
        return InstanceRegistryManager.load().instances.single { it.id == id }
    }

    @Test
    fun `launch goes Idle, Running with updates held back, Idle again when the game ends`() = TestServer().use { srv ->
        srv.vanilla("1.21.1")
        val inst = instance("Home play", managed = false)
        val vm = HomeViewModel()
        assertEquals(LaunchState.Idle, vm.launchState.value)
        vm.launchGame(inst, "Steve", session = null)
        // Waiting for either state lets a failed launch end the wait at once instead of running
        // out the timeout.
        waitFor(60_000) { vm.launchState.value is LaunchState.Running || vm.launchState.value is LaunchState.Error }
        // On failure, the message includes the state and the console output.
        assertTrue(vm.launchState.value is LaunchState.Running, vm.launchState.value.toString() + vm.consoleOutput.value.joinToString("\n"))
        waitFor { PendingUpdate.gameRunning } // set just after Running
        // Main looks for quit by a relative path, so it finds the file here in the game dir and
        // ends its loop.
        Files.createFile(InstanceRegistryManager.getGameDir(inst).resolve("quit"))
        waitFor(30_000) { vm.launchState.value == LaunchState.Idle }
        assertTrue(!PendingUpdate.gameRunning)
        // lastPlayed is stored in the registry once the game has run.
        assertTrue(InstanceRegistryManager.load().instances.single { it.id == inst.id }.lastPlayed > 0)
        vm.dispose()
    }

    @Test
    fun `a broken mod stops a managed launch with Error, and the fix sets the file aside`() = TestServer().use { srv ->
        srv.vanilla("1.21.1")
        val inst = instance("Home broken", managed = true)
        // bad.jar holds plain text, not a zip archive.
        val bad = Files.createDirectories(InstanceRegistryManager.getGameDir(inst).resolve("mods")).resolve("bad.jar")
        Files.writeString(bad, "not a jar")
        val vm = HomeViewModel()
        vm.launchGame(inst, "Steve", session = null)
        waitFor(60_000) { vm.launchState.value is LaunchState.Error }
        val error = vm.launchState.value as LaunchState.Error
        // The error names the instance and offers to disable the file.
        assertTrue(error.scanFailure?.canDisable == true && error.instanceId == inst.id, error.toString())
        vm.disableProblemFile()
        // After the fix, the state is a dismissible Error whose message starts with the
        // file-disabled notice.
        waitFor { (vm.launchState.value as? LaunchState.Error)?.dismissible == true }
        assertTrue((vm.launchState.value as LaunchState.Error).message.startsWith("Файл отключён"))
        // The file has left the mods folder and no game is marked as running.
        assertTrue(!Files.exists(bad) && !PendingUpdate.gameRunning)
        vm.dispose()
    }
}
