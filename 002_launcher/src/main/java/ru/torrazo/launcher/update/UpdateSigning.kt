/*
 * Checks Ed25519 signatures on update data, either streamed from a file or held in memory, against
 * a public key given as base64 of an X.509-encoded key. publicKeyB64 reads the bundled key from a
 * classpath resource and returns null when it is absent, so callers must handle a missing key.
 * Both verify methods build their verifier through newVerifier. They turn any exception, such as
 * bad base64, a bad key or a read failure, into false after logging to stderr.
 */
package ru.torrazo.launcher.update

import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

object UpdateSigning {

    private const val PUBKEY_RESOURCE = "/update-signing.pub"

    fun publicKeyB64(): String? {
        val res = UpdateSigning::class.java.getResourceAsStream(PUBKEY_RESOURCE) ?: return null
        val key = res.bufferedReader().use { it.readText().trim() }
        // A resource holding only whitespace counts as no key, the same as a missing resource.
        return key.ifBlank { null }
    }

    /** Verifies a downloaded update file against a base64 Ed25519 signature, streaming. */
    fun verifyFile(file: Path, signatureB64: String, publicKeyB64: String): Boolean = try {
        val sig = newVerifier(publicKeyB64)
        Files.newInputStream(file).use { input ->
            val buf = ByteArray(64 * 1024)
            // Reads in 64 KiB chunks so a large update file is never held in memory whole; only
            // the first n bytes of each read reach the verifier.
            while (true) {
                val n = input.read(buf)
                if (n == -1) break
                sig.update(buf, 0, n)
            }
        }
        sig.verify(Base64.getDecoder().decode(signatureB64))
    } catch (e: Exception) {
        System.err.println("Update signature verify error: ${e.message}")
        false
    }

    /** Verifies an in-memory payload against a base64 Ed25519 signature. */
    fun verify(data: ByteArray, signatureB64: String, publicKeyB64: String): Boolean = try {
        val sig = newVerifier(publicKeyB64)
        sig.update(data)
        sig.verify(Base64.getDecoder().decode(signatureB64))
    } catch (e: Exception) {
        System.err.println("Update signature verify error: ${e.message}")
        false
    }

    /**
     * A fresh Signature per call keeps concurrent verifications from sharing state, since a
     * Signature object is not thread-safe.
     */
    private fun newVerifier(publicKeyB64: String): Signature {
        val pub = KeyFactory.getInstance("Ed25519")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyB64)))
        return Signature.getInstance("Ed25519").apply { initVerify(pub) }
    }
}
