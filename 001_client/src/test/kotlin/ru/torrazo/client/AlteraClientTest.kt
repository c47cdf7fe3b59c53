/*
 * Tests the client mod's behaviour when it joins a server. The auth ticket is read from a file
 * whose path comes from a system property, and that file is deleted at init. The ticket is then
 * sent once on the auth channel, and only on the intended server and only when that server can
 * receive the channel. Each test uses the hello handshake too: the mod reports its version and
 * takes the features the server names in its welcome. start rebuilds the host and its channels,
 * join fires the JOIN event, and sent reads back the recorded packet bodies for one channel.
 */
package ru.torrazo.client

import java.nio.file.Files
import java.nio.file.Path
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.fabricmc.fabric.api.networking.v1.PacketSender
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_634
import net.minecraft.class_642
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.torrazo.client.protocol.HelloClient

class AlteraClientTest {
    @TempDir lateinit var dir: Path

    private val auth = class_2960.method_60655("altera", "auth")
    private val hello = class_2960.method_60655("altera", "hello")

    /** A fresh host: the mod initialised with [ticket] (if any), the server able to receive [channels]. */
    private fun start(ticket: String?, vararg channels: class_2960) {
        // Start from fresh networking state so that packets recorded by an earlier test do not
        // turn up in sent.
        ClientPlayNetworking.reset()
        val file = dir.resolve("jt")
        // The leading space and trailing newline are there to check that the ticket is trimmed
        // when read, because the assertions expect exactly "T-1".
        if (ticket != null) Files.writeString(file, " $ticket\n")
        // Point initialisation at the ticket file; when ticket is null the path is set but the
        // file never exists.
        System.setProperty("altera.authTicketFile", file.toString())
        AlteraClient().onInitializeClient()
        assertFalse(Files.exists(file), "ticket file is consumed at init")
        ClientPlayNetworking.setServerChannels(channels.toList())
        // Fire a disconnect before any join, as a host leaving an earlier server would.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(class_634(), class_310(null))
    }

    /**
     * A null address models a join that has no server entry.
     */
    private fun join(address: String?) = ClientPlayConnectionEvents.JOIN.invoker()
        .onPlayReady(class_634(), object : PacketSender {}, class_310(address?.let { class_642(it) }))

    private fun sent(channel: class_2960) =
        ClientPlayNetworking.SENT.filter { it.channel() == channel }.map { String(it.body(), Charsets.UTF_8) }

    @Test
    fun ticketGoesOnceToAlteraServerOnly() {
        start("T-1", auth)
        join("play.example.net")
        join(null)
        join("alterarpg-fans.example.net")
        assertEquals(emptyList<String>(), sent(auth))
        join("Lobby.AlteraRPG.ru:25565")
        join("lobby.alterarpg.ru")
        assertEquals(listOf("T-1"), sent(auth))
    }

    @Test
    fun ticketKeptWhenServerCannotReceiveAuth() {
        start("T-2", hello)
        join("lobby.alterarpg.ru")
        assertEquals(emptyList<String>(), sent(auth))
        ClientPlayNetworking.setServerChannels(listOf(auth))
        join("lobby.alterarpg.ru")
        assertEquals(listOf("T-2"), sent(auth))
    }

    @Test
    fun helloOnJoinAndWelcomeNegotiatesFeatures() {
        // The registered mod version is what appears as "mod" in the hello body; there is no
        // ticket, and the hello still goes to a non-lobby host.
        FabricLoader.addMod("altera-client", "3.0.0")
        start(null, hello)
        join("play.example.net")
        assertEquals(listOf("""{"v":1,"mod":"3.0.0","caps":[]}"""), sent(hello))
        val welcome = """{"v":1,"features":["koth","clans"],"msg":"hi"}"""
        // Deliver the server's welcome on the hello channel; only its features list ends up in
        // negotiatedFeatures, and v and msg are not asserted on.
        ClientPlayNetworking.deliver(hello, welcome.toByteArray())
        assertEquals(setOf("koth", "clans"), HelloClient.negotiatedFeatures)
    }
}
