/*
 * Tests the launcher's authentication against a TestServer whose routes are keyed by method and
 * path. It covers AuthManager login, the 2FA code step, the persisted credentials file,
 * TokenSession refresh and revocation, and a cancellation race inside SessionGeneration. Tokens
 * arrive as Set-Cookie headers from the replies and are passed on to TokenSession. Each test gets
 * its own temp dir for AuthManager state, and a second AuthManager on the same dir shows what was
 * persisted.
 */
package ru.torrazo.launcher.auth

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.torrazo.launcher.TestHome
import ru.torrazo.launcher.TestServer
import ru.torrazo.launcher.api.RefreshOutcome
import ru.torrazo.launcher.jwt
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

class AuthTest {
    @TempDir lateinit var dir: Path
    /**
     * Touch TestHome.dir so that object is initialised before any test body runs.
     */
    init { TestHome.dir }

    private val user = """{"uuid":"u-1","username":"Steve"}"""

    /** JSON reply with several Set-Cookie lines (header names differ only in case, so the map keeps each). */
    private fun reply(body: String, status: Int = 200, vararg cookies: String) = TestServer.Reply(
        status, body.toByteArray(),
        mapOf("Content-Type" to "application/json") + cookies.mapIndexed { i, c -> "set-cookie".replaceRange(0, i, "SET-COOKIE".take(i)) to c },
    )

    /**
     * No refresh route is registered, so ensureAccessToken has to return the access cookie from
     * the login reply; srv.calls.single() confirms that no second request was made.
     */
    @Test fun `login stores the session and hands the tokens to TokenSession`() = TestServer().use { srv ->
        val access = jwt("Steve")
        // Cookie attributes after ';' must be dropped, since ensureAccessToken is expected to
        // return exactly the access value.
        srv.route("POST /backend.example/api/auth/login-v2") { reply("""{"success":true,"user":$user}""", 200, "altera_access=$access; Path=/", "altera_refresh=r1; HttpOnly") }
        val result = runBlocking { AuthManager(dir).login("Steve", "secret") }
        assertEquals("Steve", (result as LoginResult.Success).session.username)
        // A new AuthManager on the same dir reads the session back from disk.
        assertEquals("Steve", AuthManager(dir).getSession()?.username, "session persisted in .altera-credentials")
        assertEquals(access, runBlocking { TokenSession.ensureAccessToken() })
        val call = srv.calls.single()
        assertTrue(call.text.contains("\"secret\""))
        assertTrue(call.headers["x-altera-client"]!!.startsWith("launcher/"))
        assertNotNull(call.headers["x-altera-install"])
    }

    /**
     * The error text from a 401 body is passed through unchanged, and nothing is stored.
     */
    @Test fun `a wrong password gives the server's error and no session`() = TestServer().use { srv ->
        srv.json("POST /backend.example/api/auth/login-v2", 401) { """{"success":false,"error":"Неверный пароль"}""" }
        val m = AuthManager(dir)
        assertEquals(LoginResult.Error("Неверный пароль"), runBlocking { m.login("Steve", "wrong") })
        assertNull(m.getSession())
    }

    /**
     * Content that is not base64 must read as no session and also delete the file.
     */
    @Test fun `a damaged credentials file reads as no session and is removed`() {
        val file = Files.writeString(dir.resolve(".altera-credentials"), "not base64!")
        assertNull(AuthManager(dir).getSession())
        assertFalse(Files.exists(file))
    }

    /**
     * The login route returns success only when the altera_device cookie is sent back, so the
     * final login shows that the device cookie outlived the AuthManager that received it.
     */
    @Test fun `2FA login asks for the code, then verifies it and keeps the device cookie for the next login`() = TestServer().use { srv ->
        srv.route("POST /backend.example/api/auth/login-v2") { c ->
            if (c.headers["cookie"] == "altera_device=dev1") reply("""{"success":true,"user":$user}""")
            else reply("""{"success":false,"requires2fa":true,"sessionToken":"st","maskedEmail":"s***@x.ru"}""")
        }
        // The code is accepted only when the body holds both the code and the session token from
        // the 2FA reply.
        srv.route("POST /backend.example/api/auth/verify-login-code") { c ->
            if (c.text.contains("\"123456\"") && c.text.contains("\"st\"")) reply("""{"success":true,"user":$user}""", 200, "altera_device=dev1", "altera_access=${jwt("Steve")}")
            else reply("""{"success":false,"error":"Неверный код"}""")
        }
        val m = AuthManager(dir)
        assertEquals(LoginResult.TwoFactorRequired("st", "s***@x.ru"), runBlocking { m.login("Steve", "secret") })
        // A wrong code gives the route's error and does not end the flow: the right code still
        // succeeds afterwards.
        assertEquals(LoginResult.Error("Неверный код"), runBlocking { m.verifyCode("st", "000000") })
        assertTrue(runBlocking { m.verifyCode("st", "123456") } is LoginResult.Success)
        assertTrue(runBlocking { AuthManager(dir).login("Steve", "secret") } is LoginResult.Success)
    }

    @Test fun `TokenSession refreshes with the refresh cookie and keeps the new token encrypted on disk`() = TestServer().use { srv ->
        srv.route("POST /backend.example/api/auth/refresh") { c ->
            if (c.headers["cookie"] == "altera_refresh=r1") reply("""{"success":true}""", 200, "altera_access=a2", "altera_refresh=r2-secret")
            else reply("""{"success":false}""", 401)
        }
        // Only a refresh token is known, so the first ensureAccessToken has to call the refresh
        // route with r1.
        TokenSession.onAuthenticated(null, "r1")
        assertEquals("a2", runBlocking { TokenSession.ensureAccessToken() })
        // The rotated refresh token must not appear in plain text in the persisted file.
        val stored = Files.readString(TestHome.mcDir.resolve(".altera-refresh"))
        assertFalse(stored.contains("r2-secret"))
        // The server no longer knows r2: a forced refresh is rejected and the session is revoked.
        assertNull(runBlocking { TokenSession.ensureAccessToken(force = true) })
        assertTrue(TokenSession.revoked)
        assertFalse(TokenSession.hasPersistedSession())
    }

    /**
     * The store keeps every replace call, so the last entry shows what was persisted even after a
     * cancellation.
     */
    @Test fun `a refresh whose caller is cancelled as the reply arrives still keeps the rotated token`() {
        val stored = mutableListOf<String?>()
        val store = object : SessionRefreshStore {
            override fun read() = stored.lastOrNull()
            override fun exists() = stored.lastOrNull() != null
            override fun replace(token: String?) { stored += token }
        }
        val caller = Thread.currentThread()
        val readerInLock = CountDownLatch(1)
        var reader: Thread? = null
        lateinit var job: Job
        lateinit var session: SessionGeneration
        // The refresh lambda runs on the caller's thread. It starts a reader thread and waits
        // until that reader is inside now(); only then does it return the rotated tokens, which
        // the caller must store under the lock that the reader holds.
        session = SessionGeneration(store, refresh = {
            // Another caller reads the cached token and so holds the state lock while the reply is in hand ...
            reader = thread(start = false) { runBlocking { session.ensureAccessToken() } }
            reader!!.start()
            readerInLock.await()
            RefreshOutcome.Success("a2", "r2", null)
        }, now = {
            if (Thread.currentThread() === reader) {
                // Release the caller, then spin until it is BLOCKED on the lock and cancel its job
                // while it waits; the deadline keeps the spin finite.
                readerInLock.countDown()
                // ... and this caller is cancelled while it waits for that lock.
                val deadline = System.currentTimeMillis() + 60_000
                while (caller.state != Thread.State.BLOCKED && System.currentTimeMillis() < deadline) Thread.onSpinWait()
                job.cancel()
            }
            0L
        })
        session.onAuthenticated("a1", "r1")
        // The launched coroutine only starts when runBlocking suspends at join, so job is already
        // assigned when now() cancels it.
        runBlocking { job = launch { session.ensureAccessToken(force = true) }; job.join() }
        // Wait for the reader's own ensureAccessToken to finish before checking the store.
        reader!!.join()
        assertEquals("r2", stored.last())
    }
}
