package ru.torrazo.launcher

import ru.torrazo.stubs.StandIn

/** The stand-in servers (stubs/server) on a free loopback port, with `altera.mirror` pointing at them. */
fun standIns(): AutoCloseable {
    // Touched first, so that user.home points at the temp home before the server or any launcher
    // code initialises.
    TestHome.dir
    val server = StandIn.start(0)
    System.setProperty("altera.mirror", server.url())
    return AutoCloseable {
        System.clearProperty("altera.mirror")
        server.close()
    }
}
