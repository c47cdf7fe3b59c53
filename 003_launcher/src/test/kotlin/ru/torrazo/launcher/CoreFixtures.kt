package ru.torrazo.launcher

import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

/**
 * One temp home for the test JVM: TokenSession, InstallId and ConfigStore fix their dirs
 * (user.home, <home>/.minecraft) on first use. Touch [dir] before any of them.
 */
object TestHome {
    val dir: Path = Files.createTempDirectory("altera-home").also { d ->
        System.setProperty("user.home", d.toString())
        // The directory is removed only when the JVM exits, so every test in the run shares one
        // home.
        Runtime.getRuntime().addShutdownHook(Thread { d.toFile().deleteRecursively() })
    }
    val mcDir: Path get() = dir.resolve(".minecraft")
}

/** Signs as the backend does, with the stand-in server's key (the private half of /update-signing.pub). */
fun edSign(data: ByteArray): String = Signature.getInstance("Ed25519").run {
    // The resource holds a Base64 PKCS#8 Ed25519 key. trim drops the trailing newline before
    // decoding, and a missing resource fails through !!.
    initSign(KeyFactory.getInstance("Ed25519").generatePrivate(PKCS8EncodedKeySpec(
        Base64.getDecoder().decode(TestHome::class.java.getResource("/standin/signing.key")!!.readText().trim()))))
    update(data); Base64.getEncoder().encodeToString(sign())
}

/** An unsigned JWT whose payload names [user] (the launcher reads the claim without checking it). */
fun jwt(user: String): String {
    val b = Base64.getUrlEncoder().withoutPadding()
    // URL-safe Base64 without padding, as JWT segments use. The header is "{}" and the third
    // segment is the literal "sig"; only the payload carries data.
    return "${b.encodeToString("{}".toByteArray())}.${b.encodeToString("{\"username\":\"$user\"}".toByteArray())}.sig"
}
