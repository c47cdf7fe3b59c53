/*
 * Drives the launcher's backend clients end to end against local servers that are started before
 * each test and closed after it. The first test follows the whole sign-in path: a rejected
 * password, an access token whose claims name the account, the join ticket and dashboard, a
 * refresh token that works only once, and a two-step login whose device cookie lets a later login
 * skip the code. It then reads the public world endpoints and the signed modpack. The second test
 * uploads a generated PNG and follows it through the skin library, then shares and revokes a
 * diagnostic report.
 */
package ru.torrazo.launcher.api

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import ru.torrazo.launcher.anticheat.tokenNamesAccount
import ru.torrazo.launcher.diagnostic.DiagnosticReport
import ru.torrazo.launcher.standIns
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** AlteraApi and the backend's other clients decode what the backend stand-in serves. */
class StandInBackendTest {
    /**
     * Holds what standIns() returns; start assigns it before each test body and stop closes it
     * afterwards.
     */
    private lateinit var servers: AutoCloseable

    /**
     * A new set of servers is started for every test, so tokens spent or skins uploaded in one
     * test are made against servers that the next test no longer uses.
     */
    @BeforeEach fun start() { servers = standIns() }
    @AfterEach fun stop() = servers.close()

    @Test
    fun `sign-in with 2FA and refresh, world data and the signed modpack`() = runBlocking<Unit> {
        assertFalse(AlteraApi.loginJwt("Steve", "wrong-pass").auth.success)
        val steve = AlteraApi.loginJwt("Steve", "steve-pass")
        assertEquals("north", steve.auth.user?.factionId)
        val access = assertNotNull(steve.accessToken)
        // tokenNamesAccount checks the access token itself rather than the login reply, so a token
        // issued for another account would fail here.
        assertTrue(tokenNamesAccount(access, "Steve"))
        assertNotNull(AlteraApi.fetchJoinTicket(access))
        // The !! turns a null dashboard into a NullPointerException, which fails the test just as
        // an assertion would.
        assertTrue(AlteraApi.getDashboard(access)!!.achievementCount > 0)
        val refresh = assertNotNull(steve.refreshToken)
        // A successful refresh returns a Success; the same token is reused on the next line to
        // show it has been consumed.
        assertIs<RefreshOutcome.Success>(AlteraApi.refreshSession(refresh))
        // A refresh token is spent by its use.
        assertEquals(RefreshOutcome.Rejected, AlteraApi.refreshSession(refresh))

        val alex = AlteraApi.loginJwt("Alex", "alex-pass").auth
        // This account has 2FA, so the password step gives only a session token, which both code
        // attempts below reuse.
        assertTrue(alex.requires2fa)
        // A wrong code fails without spending the session token, since the retry with the right
        // code still succeeds.
        assertFalse(AlteraApi.verifyLoginCode(alex.sessionToken!!, "000000").auth.success)
        val verified = AlteraApi.verifyLoginCode(alex.sessionToken!!, "424242")
        assertEquals("Alex", verified.auth.user?.username)
        assertNotNull(verified.refreshToken)
        // The device cookie from the 2FA step lets the next login skip the code.
        assertTrue(AlteraApi.loginJwt("Alex", "alex-pass", verified.deviceCookie).auth.success)

        assertTrue(AlteraApi.getServerStatus()!!.online)
        assertEquals("north", AlteraApi.getClans()!!.clans.first().id)
        // first() throws on an empty list, so an empty KOTH reply also fails the test, and the
        // entry must have a next slot.
        assertNotNull(AlteraApi.getKoth()!!.first().next?.slot)
        assertTrue(AlteraApi.fetchNews().isNotEmpty())
        assertEquals("1.21.11", AlteraApi.getSeasonInfo()?.mcVersion)
        assertTrue(AlteraApi.getProfile("Steve").found)
        assertTrue(AlteraApi.getSkin("Steve").success)
        // Signed with the stand-in's key, checked with the shipped update-signing.pub.
        val modpack = assertNotNull(AlteraApi.fetchModpack())
        // Only the first two slugs are checked, so the served modpack must list these two first in
        // this order; later mods are free.
        assertEquals(listOf("fabric-api", "fabric-language-kotlin"), modpack.mods.take(2).map { it.slug })
    }

    @Test
    fun `skin library and shared reports round-trip`() = runBlocking<Unit> {
        val token = assertNotNull(AlteraApi.loginJwt("Steve", "steve-pass").accessToken)
        val skins = SkinLibraryClient(HttpEngine.client, HttpEngine.noRetryClient) { AlteraApi.baseUrl }
        // Builds a 64×64 ARGB image with one coloured pixel and encodes it to PNG bytes in memory,
        // giving the upload a real image.
        val png = ByteArrayOutputStream().also {
            val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB).apply { setRGB(9, 9, 0xFF336699.toInt()) }
            ImageIO.write(img, "png", it)
        }.toByteArray()
        val uploaded = assertIs<SkinApiResult.Ok<LibrarySkin>>(skins.upload(token, png, "Тест", SkinVariant.SLIM)).value
        assertTrue(uploaded.slim && uploaded.id > 0)
        // Uploading the same bytes under the same name again is refused with the DUPLICATE code,
        // not accepted as a second entry.
        val dup = assertIs<SkinApiResult.Failure>(skins.upload(token, png, "Тест", SkinVariant.SLIM))
        assertEquals("DUPLICATE", dup.error.code)
        // apply returns a request id (a Long), which the status polls below use.
        val request = assertIs<SkinApiResult.Ok<Long>>(skins.apply(token, uploaded.id)).value
        // requestStatus is polled twice: the first reply is not finished and the second reports
        // DONE, so the request settles after one poll.
        assertFalse(assertIs<SkinApiResult.Ok<SkinRequestStatus>>(skins.requestStatus(token, request)).value.finished)
        assertEquals("DONE", assertIs<SkinApiResult.Ok<SkinRequestStatus>>(skins.requestStatus(token, request)).value.status)
        assertEquals(uploaded.id, assertIs<SkinApiResult.Ok<SkinLibrary>>(skins.list(token)).value.activeId)
        assertEquals(png.size, assertIs<SkinApiResult.Ok<ByteArray>>(skins.png(token, uploaded.id)).value.size)
        // The skin that was just applied is active, and deleting it is refused with ACTIVE, so a
        // skin must stop being active before it can be removed.
        assertEquals("ACTIVE", assertIs<SkinApiResult.Failure>(skins.delete(token, uploaded.id)).error.code)
        // A malformed token comes back as a Failure carrying UNAUTHORIZED rather than as a thrown
        // exception.
        assertEquals("UNAUTHORIZED", assertIs<SkinApiResult.Failure>(skins.list("bad.token.x")).error.code)

        val services = LauncherServicesClient(HttpEngine.noRetryClient)
        val shared = assertIs<ServiceResult.Ok<SharedReport>>(services.share(token, DiagnosticReport.create(null))).value
        assertTrue(shared.url.startsWith("https://api.reports.example/"))
        // revoke takes the whole SharedReport that share returned, and its success carries Unit.
        assertIs<ServiceResult.Ok<Unit>>(services.revoke(token, shared))
    }
}
