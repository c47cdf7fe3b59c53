package ru.torrazo.launcher

import ru.torrazo.stubs.StandIn
import java.nio.file.Path

/**
 * The stand-in servers (stubs/server) on a free loopback port, with `altera.mirror` pointing at
 * them and `user.home` at [home]; close() puts both back.
 */
fun standIns(home: Path): AutoCloseable {
    val server = StandIn.start(0)
    val oldHome = System.getProperty("user.home")
    System.setProperty("user.home", home.toString())
    System.setProperty("altera.mirror", server.url())
    return AutoCloseable {
        System.clearProperty("altera.mirror")
        System.setProperty("user.home", oldHome)
        server.close()
    }
}
