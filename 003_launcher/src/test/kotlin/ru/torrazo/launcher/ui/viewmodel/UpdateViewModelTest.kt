/*
 * Checks that UpdateViewModel moves from Available through download to ReadyToInstall when the
 * artifact matches its signed hash, and to Error when it does not. A TestServer serves a signed
 * version manifest and a 1.1 MB payload. Each view model gets its own directory under the temp dir
 * and reports 3.1.0 as its current version. The saved config has autoDownloadUpdates turned off
 * for the test and is restored in finally, so a download starts only when the test calls it.
 */
package ru.torrazo.launcher.ui.viewmodel

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir
import ru.torrazo.launcher.TestFiles.hash
import ru.torrazo.launcher.TestHome
import ru.torrazo.launcher.TestServer
import ru.torrazo.launcher.config.ConfigStore
import ru.torrazo.launcher.edSign
import ru.torrazo.launcher.ui.screen.waitFor

class UpdateViewModelTest {
    /**
     * Reads TestHome.dir while the test instance is built, before any test body uses ConfigStore.
     */
    init { TestHome.dir }
    @TempDir lateinit var dir: Path
    /**
     * Each byte is its index mod 251, so the payload is not a run of equal bytes.
     */
    private val payload = ByteArray(1_100_000) { (it % 251).toByte() }

    /** A signed 3.2.0 manifest whose Linux artifact claims [sha256]. */
    private fun TestServer.release(sha256: String) {
        // The signed text is the version, four newlines and the hash, so the signature covers the
        // claimed sha256 while the artifact bytes stay the same.
        val sig = edSign("3.2.0\n\n\n\n$sha256".toByteArray())
        json("GET /backend.example/api/launcher/version") {
            """{"version":"3.2.0","platforms":{"linux":{"url":"https://cdn.example/a.deb","sha256":"$sha256"}},"manifestSig":"$sig"}"""
        }
        route("GET /cdn.example/a.deb") { TestServer.Reply(200, payload) }
    }

    private fun offered(vm: UpdateViewModel): UpdateState.Available {
        vm.checkForUpdate()
        waitFor { vm.state.value is UpdateState.Available }
        return vm.state.value as UpdateState.Available
    }

    @Test
    fun `an offered update downloads to ReadyToInstall, a failed staging ends in Error, not a stuck download`() = TestServer().use { srv ->
        val saved = ConfigStore.load()
        ConfigStore.save(saved.copy(autoDownloadUpdates = false))
        try {
            srv.release(hash("SHA-256", payload))
            val vm = UpdateViewModel(dir.resolve("a"), "3.1.0")
            val info = offered(vm).info
            assertEquals("3.2.0", info.version)
            vm.download(info)
            // Waits until the state is neither Available nor Downloading; the cast below fails
            // unless it became ReadyToInstall.
            waitFor { vm.state.value !is UpdateState.Available && vm.state.value !is UpdateState.Downloading }
            val ready = vm.state.value as UpdateState.ReadyToInstall
            assertTrue(Files.readAllBytes(ready.file!!).contentEquals(payload) && !ready.delta)
            vm.dispose()

            srv.release("ab".repeat(32)) // the artifact no longer matches its signed hash
            val vm2 = UpdateViewModel(dir.resolve("b"), "3.1.0")
            vm2.download(offered(vm2).info)
            waitFor { vm2.state.value is UpdateState.Error }
            vm2.dispose()
        } finally {
            ConfigStore.save(saved)
        }
    }
}
