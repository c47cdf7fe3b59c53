/*
 * Runs InstancesViewModel through a full round trip: create a Fabric instance, add a mod and an
 * options file, export it as an mrpack, import that pack as a new instance, then delete the copy.
 * A TestServer answers Modrinth's hash lookup, so the exported mod is matched by its sha1 to a CDN
 * link, and the import downloads it from there. The second test shows import detection ending as
 * Failed on a file that is not a zip.
 */
package ru.torrazo.launcher.ui.viewmodel

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir
import ru.torrazo.launcher.TestServer
import ru.torrazo.launcher.instance.InstanceRegistryManager
import ru.torrazo.launcher.model.LoaderType
import ru.torrazo.launcher.ui.screen.json
import ru.torrazo.launcher.ui.screen.waitFor
import ru.torrazo.launcher.TestFiles.hash
import ru.torrazo.launcher.TestHome

class InstancesViewModelTest {
    init { TestHome.dir }
    @TempDir lateinit var dir: Path

    @Test
    fun `create, export to mrpack, import it back as a new instance, delete`() = TestServer().use { srv ->
        val jar = "a mod".toByteArray()
        val sha1 = hash("SHA-1", jar)
        // The lookup answers with the jar's own sha1 as the key, mapping it to project m1 and to
        // the CDN file served below.
        srv.route("POST /api.modrinth.com/v2/version_files") {
            json("""{"$sha1":{"project_id":"m1","files":[{"url":"https://cdn.modrinth.com/data/m1/m.jar","filename":"m.jar","size":${jar.size},
                "hashes":{"sha1":"$sha1","sha512":"${hash("SHA-512", jar)}"}}]}}""")
        }
        srv.route("GET /cdn.modrinth.com/data/m1/m.jar") { TestServer.Reply(200, jar) }
        val vm = InstancesViewModel()
        var created: Result<Unit>? = null
        // The callback receives the Result once creation ends, and the wait below polls for it.
        vm.createCustom("Export me", "1.21.1", LoaderType.FABRIC) { created = it }
        waitFor { created != null }
        vm.updateInstance(vm.instances.single { it.name == "Export me" }.id) { it.copy(loaderVersion = "0.16.5") } // as a first launch records
        val inst = vm.instances.single { it.name == "Export me" }
        val game = InstanceRegistryManager.getGameDir(inst)
        // The jar bytes match the hash lookup, and options.txt is a plain file that the pack must
        // carry as well.
        Files.write(Files.createDirectories(game.resolve("mods")).resolve("m.jar"), jar)
        Files.writeString(game.resolve("options.txt"), "fov:0.5")

        vm.openExport(inst)
        assertEquals(ExportUiState.Ask(inst), vm.exportState.value)
        val pack = dir.resolve("export.mrpack")
        vm.runExport(inst, pack, includeWorlds = false)
        // The state leaves Running for Done or a failure, and the assert message shows which one.
        waitFor { vm.exportState.value !is ExportUiState.Running }
        assertTrue(vm.exportState.value is ExportUiState.Done, vm.exportState.value.toString())

        vm.openImport()
        vm.detectImport(pack)
        waitFor { vm.importState.value !is ImportUiState.Detecting }
        val preview = vm.importState.value as ImportUiState.Preview
        // The selected candidate's MC version comes from the pack.
        assertEquals("1.21.1", preview.candidates[preview.selected].mcVersion)
        vm.confirmImport()
        waitFor { vm.importState.value !is ImportUiState.Running }
        val done = vm.importState.value as ImportUiState.Done
        val copy = InstanceRegistryManager.getGameDir(done.instance)
        // The import made a separate instance with its own game dir, and the view model lists it.
        assertTrue(copy != game && done.instance in vm.instances)
        assertEquals("a mod", Files.readString(copy.resolve("mods/m.jar")))
        assertEquals("fov:0.5", Files.readString(copy.resolve("options.txt")))
        assertTrue(srv.calls.any { it.path == "/cdn.modrinth.com/data/m1/m.jar" }) // the mod came by its Modrinth link

        var deleted: Result<Unit>? = null
        vm.delete(done.instance.id) { deleted = it }
        waitFor { deleted != null }
        // Deletion succeeds, removes the instance from the list and removes its game dir.
        assertTrue(deleted!!.isSuccess && vm.instances.none { it.id == done.instance.id } && !Files.exists(copy))
        vm.dispose()
    }

    @Test
    fun `a file that is no pack ends detection as Failed`() {
        val vm = InstancesViewModel()
        // Plain text saved under a .zip name.
        val notPack = Files.writeString(dir.resolve("random.zip"), "not a zip")
        vm.openImport()
        vm.detectImport(notPack)
        waitFor { vm.importState.value !is ImportUiState.Detecting }
        assertTrue(vm.importState.value is ImportUiState.Failed, vm.importState.value.toString())
        vm.dispose()
    }
}
