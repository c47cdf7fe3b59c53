/*
 * Drives LocalIpcServer over real loopback sockets with a token handshake. It checks that a
 * reported cheat ends up both in the local report file and in a POST to the violations route of a
 * TestServer, sent with the session's bearer token.
 */
package ru.torrazo.launcher.anticheat

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.torrazo.launcher.TestHome
import ru.torrazo.launcher.TestServer
import ru.torrazo.launcher.auth.TokenSession
import ru.torrazo.launcher.jwt
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class LocalIpcServerTest {
    @TempDir lateinit var dir: Path
    /**
     * Creates the temporary home before TokenSession is used.
     */
    init { TestHome.dir }

    private fun connect(port: Int) = Socket(InetAddress.getLoopbackAddress(), port).apply { soTimeout = 10_000 }
    /**
     * A fresh reader is created for each call. A null result means the server ended the stream,
     * since a server that stayed silent would trigger the 10-second read timeout instead.
     */
    private fun Socket.ask(line: String): String? {
        getOutputStream().write("$line\n".toByteArray()); getOutputStream().flush()
        return getInputStream().bufferedReader().readLine()
    }

    @Test fun `a detected cheat is saved and reported when the game disconnects`() = TestServer().use { srv ->
        val posted = CompletableFuture<TestServer.Call>()
        srv.route("POST /backend.example/api/launcher/violations") { posted.complete(it); TestServer.Reply(202) }
        TokenSession.onAuthenticated(jwt("Steve"), "r")
        val report = dir.resolve("violations.json")
        // Binds port 0 to obtain a free port number, then releases it for LocalIpcServer to use.
        val port = ServerSocket(0).use { it.localPort }
        val server = LocalIpcServer(AnticheatMessageHandler(violationReportPath = report, username = "Steve"), port, "tok")
        server.start()
        assertTrue(runBlocking { server.awaitReady() })
        // A wrong token gets no reply at all: the connection is closed.
        connect(port).use { bad -> assertNull(bad.ask("""{"method":"auth.hello","params":{"token":"nope"}}""")) }
        connect(port).use { game ->
            assertTrue(game.ask("""{"id":1,"method":"auth.hello","params":{"token":"tok"}}""")!!.contains("\"ok\""))
            assertTrue(game.ask("""{"id":2,"method":"game.cheat_detected","params":{"cheatId":"Wurst"}}""")!!.contains("\"reported\""))
            assertTrue(game.ask("""{"id":3,"method":"game.unknown"}""")!!.contains("-32601"))
        }
        // The POST is awaited only after the game socket has been closed, for up to 15 seconds.
        val call = posted.get(15, TimeUnit.SECONDS)
        assertEquals("Bearer ${jwt("Steve")}", call.headers["authorization"])
        // The id was sent as "Wurst", and both checks look for the lowercase form.
        assertTrue(call.text.contains("wurst"))
        assertTrue(Files.readString(report).contains("wurst"))
        server.stop()
    }
}
