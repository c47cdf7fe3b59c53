/*
 * Checks install, repair and launch against a loopback TestServer serving a minimal version
 * manifest, version JSON, asset index, client jar, one library, one natives jar, one asset, and
 * Fabric loader metadata and jar. All routes are set up once in init, since the class uses one
 * instance for all tests, and the server is closed after the last test. Each test starts a real
 * JVM on the compiled game class, reads seen.txt back and checks the main class, arguments,
 * classpath order and ticket, then looks at the files laid out in the game directory.
 */
package ru.torrazo.launcher.instance

import java.nio.file.Files
import java.nio.file.Path
import javax.tools.ToolProvider
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import ru.torrazo.launcher.TestHome
import ru.torrazo.launcher.TestFiles.hash
import ru.torrazo.launcher.TestFiles.zip
import ru.torrazo.launcher.TestServer
import ru.torrazo.launcher.model.Instance
import ru.torrazo.launcher.model.LoaderType
import ru.torrazo.launcher.model.PlatformInfo

/**
 * Install and launch against a tiny Mojang/Fabric on loopback (through altera.mirror). The "game" is a
 * class compiled here that writes its main class, args, classpath and join ticket to seen.txt and exits.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class InstallLaunchTest {
    /**
     * The one version that the manifest, version JSON and Fabric routes all serve; instance() asks
     * for it.
     */
    private val mc = "1.21.1"
    private val server = TestServer()
    /**
     * This machine's natives classifier, used in the natives library name and path, so the served
     * natives jar matches the host running the test.
     */
    private val native = PlatformInfo.detect().nativeClassifier
    /**
     * The client and loader jars each hold one compiled class, so the classpath and main class the
     * launcher chooses decide which one runs.
     */
    private val clientJar = gameJar("net.minecraft.client.main", "Main")
    private val loaderJar = gameJar("net.fabricmc.loader.impl.launch.knot", "KnotClient")
    /**
     * The library's contents do not matter; only its SHA-1 and size have to match what the version
     * JSON lists.
     */
    private val libJar = zip("lib/A.class" to ByteArray(8))
    /**
     * The vanilla test expects the .so entry to be extracted into versions/<mc>/natives.
     */
    private val nativesJar = zip("liblwjgl.so" to ByteArray(16), "META-INF/MANIFEST.MF" to ByteArray(1))
    private val asset = "sound".toByteArray()
    /**
     * Assets are stored by SHA-1 in a folder named after the first two hex characters, as both the
     * resources route and the vanilla test's file check use.
     */
    private val assetHash = hash("SHA-1", asset)
    private val libPath = "org/example/lib/1.0/lib-1.0.jar"
    private val nativePath = "org/lwjgl/lwjgl/3.3.3/lwjgl-3.3.3-$native.jar"

    /**
     * Writes Java source for pkg.cls, compiles it with the JDK's system compiler into a temp
     * folder, and zips the class file at its package path. When run, the class writes four lines
     * to seen.txt in the working directory: its class name, the arguments joined by spaces,
     * java.class.path, and the contents of the file named by altera.authTicketFile, or "-" if that
     * property is unset. It needs a JDK, since ToolProvider returns no compiler on a plain JRE.
     */
    private fun gameJar(pkg: String, cls: String): ByteArray {
        val src = Files.createTempDirectory("src")
        val file = src.resolve("$cls.java")
        Files.writeString(file, """package $pkg; public class $cls { public static void main(String[] a) throws Exception {
            String t = System.getProperty("altera.authTicketFile");
            java.nio.file.Files.write(java.nio.file.Path.of("seen.txt"), java.util.List.of($cls.class.getName(), String.join(" ", a),
                System.getProperty("java.class.path"), t == null ? "-" : java.nio.file.Files.readString(java.nio.file.Path.of(t)))); } }""")
        // run returns 0 on success; the null streams send compiler output to the standard streams.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", src.toString(), file.toString()))
        val rel = "${pkg.replace('.', '/')}/$cls.class"
        return zip(rel to Files.readAllBytes(src.resolve(rel)))
    }

    private fun bin(path: String, bytes: ByteArray) = server.route("GET /$path") { TestServer.Reply(200, bytes) }
    /**
     * Builds an artifact entry whose SHA-1 and size come from the very bytes served, so the
     * installer's checks pass only for those bytes.
     */
    private fun art(path: String, url: String, b: ByteArray) =
        """{"path":"$path","url":"https://$url","sha1":"${hash("SHA-1", b)}","size":${b.size}}"""

    init {
        TestHome.dir
        // The asset index has one object, whose hash and size must match the bytes at the
        // resources route.
        val index = """{"objects":{"minecraft/sounds/a.ogg":{"hash":"$assetHash","size":${asset.size}}}}"""
        // The assetIndex entry hashes the index text, and its size uses index.length, which equals
        // the byte count only while the index stays ASCII.
        val versionJson = """{"id":"$mc","mainClass":"net.minecraft.client.main.Main",
            "assetIndex":{"id":"17","url":"https://piston-meta.mojang.com/v1/packages/i/17.json","sha1":"${hash("SHA-1", index.toByteArray())}","size":${index.length}},
            "downloads":{"client":${art("", "piston-data.mojang.com/v1/objects/c/client.jar", clientJar)}},
            "libraries":[{"name":"org.example:lib:1.0","downloads":{"artifact":${art(libPath, "libraries.minecraft.net/$libPath", libJar)}}},
            {"name":"org.lwjgl:lwjgl:3.3.3:$native","downloads":{"artifact":${art(nativePath, "libraries.minecraft.net/$nativePath", nativesJar)}}}]}"""
        server.json("GET /piston-meta.mojang.com/mc/game/version_manifest_v2.json") {
            """{"versions":[{"id":"$mc","type":"release","url":"https://piston-meta.mojang.com/v1/packages/v/$mc.json"}]}"""
        }
        server.json("GET /piston-meta.mojang.com/v1/packages/v/$mc.json") { versionJson }
        server.json("GET /piston-meta.mojang.com/v1/packages/i/17.json") { index }
        bin("piston-data.mojang.com/v1/objects/c/client.jar", clientJar)
        bin("libraries.minecraft.net/$libPath", libJar)
        bin("libraries.minecraft.net/$nativePath", nativesJar)
        bin("resources.download.minecraft.net/${assetHash.take(2)}/$assetHash", asset)
        // Only one stable loader version is listed, so 0.16.5 is the one the Fabric install ends
        // up using.
        server.json("GET /meta.fabricmc.net/v2/versions/loader/$mc") { """[{"loader":{"version":"0.16.5","stable":true}}]""" }
        // The Fabric profile inherits the vanilla version through inheritsFrom and replaces the
        // main class with KnotClient; its one library is fetched from the maven route below.
        server.json("GET /meta.fabricmc.net/v2/versions/loader/$mc/0.16.5/profile/json") {
            """{"id":"fabric-loader-0.16.5-$mc","inheritsFrom":"$mc","mainClass":"net.fabricmc.loader.impl.launch.knot.KnotClient",
            "arguments":{"game":[],"jvm":["-DFabricMcEmu= net.minecraft.client.main.Main "]},
            "libraries":[{"name":"net.fabricmc:fabric-loader:0.16.5","url":"https://maven.fabricmc.net/"}]}"""
        }
        bin("maven.fabricmc.net/net/fabricmc/fabric-loader/0.16.5/fabric-loader-0.16.5.jar", loaderJar)
    }

    @AfterAll fun stop() = server.close()

    /**
     * The game runs on the same java as the tests, with 256 MB of RAM.
     */
    private fun instance(loader: LoaderType) = Instance(
        id = "t-$loader", name = "T", mcVersion = mc, loaderType = loader, ramMb = 256,
        javaPath = Path.of(System.getProperty("java.home"), "bin", "java").toString(),
    )

    /** Runs the UI's launch and returns what the game saw: main class, args, classpath, ticket. */
    private fun launch(inst: Instance, dir: Path, ticket: String?, world: String?): List<String> = runBlocking {
        // No uuid is passed and log output is discarded; the process must exit with 0, which it
        // does once the compiled main has written seen.txt.
        val p = InstanceLauncher.launch(inst = inst, gameDir = dir, nick = "Steve", uuid = null, joinTicket = ticket, worldName = world, log = {})
        assertEquals(0, p.waitFor())
        // seen.txt is read from dir, which the compiled class wrote relative to its working
        // directory, so dir was the process's working directory.
        Files.readAllLines(dir.resolve("seen.txt"))
    }

    @Test
    fun `vanilla installs and starts with the ticket file and quick play`() {
        val dir = Files.createTempDirectory("vanilla")
        // Destructuring takes the four lines of seen.txt in the order the compiled class writes
        // them.
        val (main, args, cp, ticket) = launch(instance(LoaderType.VANILLA), dir, "ticket-123", "Мир")
        assertEquals("net.minecraft.client.main.Main", main)
        assertEquals("ticket-123", ticket)
        // The quick-play pair must be the last arguments.
        assertTrue(args.contains("--username Steve") && args.contains("--assetIndex 17") && args.endsWith("--quickPlaySingleplayer Мир"), args)
        val jars = cp.split(java.io.File.pathSeparator).map { Path.of(it).fileName.toString() }
        // Classpath order: libraries in version-JSON order, then the client jar named after the
        // version.
        assertEquals(listOf("lib-1.0.jar", "lwjgl-3.3.3-$native.jar", "$mc.jar"), jars)
        assertTrue(Files.exists(dir.resolve("assets/objects/${assetHash.take(2)}/$assetHash")))
        assertTrue(Files.exists(dir.resolve("versions/$mc/natives/liblwjgl.so")))
        // Launch creates servers.dat in the game directory; the compiled class never writes it.
        assertTrue(Files.exists(dir.resolve("servers.dat")))

        // Repair: a broken library is downloaded again from the version JSON's URL.
        val lib = dir.resolve("libraries/$libPath")
        // Three bytes no longer match the SHA-1 and size listed in the version JSON.
        Files.write(lib, ByteArray(3))
        val report = runBlocking { InstallVerifier.verifyAndRepair(inst = instance(LoaderType.VANILLA), gameDir = dir) }
        // Exactly one file was fixed and none failed, so every other installed file passed
        // verification.
        assertEquals(1, report.fixed); assertTrue(report.failed.isEmpty())
        assertTrue(Files.readAllBytes(lib).contentEquals(libJar))
    }

    @Test
    fun `fabric installs its loader and starts through Knot`() {
        val dir = Files.createTempDirectory("fabric")
        // With no ticket and no world, the compiled class writes "-" for the ticket and no
        // quick-play argument may appear.
        val (main, args, cp, ticket) = launch(instance(LoaderType.FABRIC), dir, null, null)
        assertEquals("net.fabricmc.loader.impl.launch.knot.KnotClient", main)
        assertEquals("-", ticket)
        assertTrue(!args.contains("quickPlay"))
        val jars = cp.split(java.io.File.pathSeparator).map { Path.of(it).fileName.toString() }
        // The loader jar comes first and the vanilla client jar last on the classpath.
        assertEquals("fabric-loader-0.16.5.jar", jars.first()); assertEquals("$mc.jar", jars.last())
        // The Fabric profile is saved under its own id in versions, next to the vanilla version.
        assertTrue(Files.exists(dir.resolve("versions/fabric-loader-0.16.5-$mc/fabric-loader-0.16.5-$mc.json")))
        // The 1.21.1 profile does not count as Fabric installed for 1.21.
        assertNull(VersionResolver.findFabricLoader(dir, "1.21"))
    }
}
