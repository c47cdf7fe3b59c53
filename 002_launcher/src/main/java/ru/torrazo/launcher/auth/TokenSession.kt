/*
 * Keeps the launcher's refresh token in a file in the detected Minecraft directory and wires that
 * store, plus the API calls, into a SessionGeneration, to which every public member delegates.
 * Each save goes through AtomicIO.writeStringAtomic as Base64 of a random 12-byte IV followed by
 * AES-GCM output under the master key from CredentialStore. On clear, any refresh token that
 * session.clear returns is revoked in the background.
 */
package ru.torrazo.launcher.auth

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import ru.torrazo.launcher.api.AlteraApi
import ru.torrazo.launcher.model.JwtUser
import ru.torrazo.launcher.system.MinecraftDetector
import ru.torrazo.launcher.util.AtomicIO

object TokenSession {

    private const val REFRESH_FILE = ".altera-refresh"

    /**
     * Detected once, on first access, and reused by every path below.
     */
    private val dir by lazy { MinecraftDetector.detect() }

    private fun refreshFile(): Path = dir.resolve(REFRESH_FILE)

    // Session state lives in SessionGeneration; this object supplies the encrypted
    // on-disk refresh store and the API callbacks.
    private val session = SessionGeneration(
        store = object : SessionRefreshStore {
            // A file that cannot be read or decrypted comes back as null, not as an exception.
            override fun read(): String? = loadRefresh()

            override fun exists(): Boolean = Files.exists(refreshFile())

            override fun replace(token: String?) {
                if (token == null) {
                    Files.deleteIfExists(refreshFile())
                } else {
                    // Created first so that the first save works when the directory is missing.
                    Files.createDirectories(dir)
                    AtomicIO.writeStringAtomic(refreshFile(), encrypt(token))
                    try {
                        // Owner-only read and write; where this is unsupported, the file keeps the
                        // file system's default permissions.
                        Files.setPosixFilePermissions(refreshFile(), PosixFilePermissions.fromString("rw-------"))
                    } catch (_: UnsupportedOperationException) {
                        // POSIX permissions not supported on this file system
                    }
                }
            }
        },
        refresh = { AlteraApi.refreshSession(it) },
        reportEvent = { AlteraApi.reportSso(it) },
        storageFailure = {
            // Only a fixed tag is logged, never file content.
            System.err.println("[TokenSession] session_storage_unavailable")
        },
    )

    val generation: Long get() = session.generation

    val lastKnownUser: JwtUser? get() = session.lastKnownUser

    val revoked: Boolean get() = session.revoked

    fun hasPersistedSession(): Boolean = session.hasPersistedSession()

    fun onAuthenticated(access: String?, refresh: String?) {
        session.onAuthenticated(access, refresh)
    }

    fun clear() {
        // The revoke runs on a background coroutine and any failure there is swallowed, so clear
        // returns without waiting for the network.
        val refresh = session.clear()
        if (refresh != null) {
            GlobalScope.launch(Dispatchers.IO) {
                try { AlteraApi.revokeRefreshToken(refresh) } catch (_: Throwable) {}
            }
        }
    }

    suspend fun ensureAccessToken(force: Boolean = false, expectedGeneration: Long? = null): String? =
        session.ensureAccessToken(force, expectedGeneration)

    suspend fun <T> withAccessToken(block: suspend (String) -> T?): T? = session.withAccessToken(block)

    // Internal refresh store I/O — AES-GCM with master key

    private fun loadRefresh(): String? = try {
        if (Files.exists(refreshFile())) {
            decrypt(Files.readString(refreshFile()))
        } else null
    } catch (_: Exception) {
        // Covers I/O errors, bad Base64 and a GCM tag mismatch alike, so a corrupt file reads the
        // same as no session.
        null
    }

    /**
     * Looked up on every encrypt and decrypt call rather than cached.
     */
    private fun key() = SecretKeySpec(CredentialStore.getOrCreateMasterKey(dir), "AES")

    private fun encrypt(plaintext: String): String {
        // A fresh random IV on each call means saving the same token twice writes different file
        // contents.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(128, iv))
        // doFinal appends the 16-byte tag, so a 10-byte token becomes 12 + 10 + 16 = 38 bytes,
        // which Base64 renders as 52 characters.
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(plaintext.toByteArray()))
    }

    private fun decrypt(ciphertext: String): String {
        val combined = Base64.getDecoder().decode(ciphertext)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The IV comes from the first 12 bytes. The remainder is ciphertext plus tag, which
        // doFinal verifies.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, combined, 0, 12))
        return String(cipher.doFinal(combined, 12, combined.size - 12))
    }
}
