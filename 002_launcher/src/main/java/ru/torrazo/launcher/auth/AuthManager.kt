package ru.torrazo.launcher.auth

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException

import ru.torrazo.launcher.api.AlteraApi
import ru.torrazo.launcher.api.HttpEngine
import ru.torrazo.launcher.model.JwtUser
import ru.torrazo.launcher.util.AtomicIO

class AuthManager(private val credentialsDir: Path) {

    private val credentialsFile: Path = credentialsDir.resolve(".altera-credentials")
    private val deviceFile: Path = credentialsDir.resolve(".altera-device")
    private var cachedSession: AuthSession? = null
    private var failedAttempts = 0
    private var lastFailedAt = 0L
    private val maxAttempts = 5
    private val cooldownMs = 15 * 60_000L // 15 minutes

    suspend fun login(username: String, password: String): LoginResult = withContext(Dispatchers.IO) {
        val sanitized = AlteraApi.sanitizeNickname(username)
        if (!AlteraApi.isValidNickname(sanitized)) {
            return@withContext LoginResult.Error("Неверный формат никнейма (3-16 символов, буквы, цифры, _)")
        }
        if (password.isEmpty()) {
            return@withContext LoginResult.Error("Введите пароль")
        }
        // The length is checked before the rate limit, so bad input never uses up an attempt.
        if (password.length > 128) {
            return@withContext LoginResult.Error("Пароль слишком длинный (макс. 128 символов)")
        }

        if (isRateLimited()) {
            val remaining = cooldownRemaining()
            return@withContext LoginResult.RateLimited(remaining)
        }

        try {
            // Step 1: validate password server-side and get sessionToken
            val jwtResult = AlteraApi.loginJwt(sanitized, password, loadDeviceCookie())
            val resp = jwtResult.auth

            // 2FA required — return sessionToken for verification step
            if (resp.requires2fa && resp.sessionToken != null) {
                // Neither the counter nor the session changes yet. verifyCode finishes the login
                // and resets the counter.
                return@withContext LoginResult.TwoFactorRequired(
                    sessionToken = resp.sessionToken,
                    maskedEmail = resp.maskedEmail,
                )
            }

            // Direct login without 2FA
            if (resp.success && resp.user != null) {
                failedAttempts = 0
                val session = buildSession(resp.user)
                cachedSession = session
                saveCredentials(session)
                TokenSession.onAuthenticated(jwtResult.accessToken, jwtResult.refreshToken)
                return@withContext LoginResult.Success(session)
            }

            // The server gave neither 2FA nor a user, so this counts as a failure. Network errors
            // below count too.
            failedAttempts++
            lastFailedAt = System.currentTimeMillis()
            LoginResult.Error(resp.error ?: "Ошибка авторизации")
        } catch (e: Exception) {
            failedAttempts++
            lastFailedAt = System.currentTimeMillis()
            LoginResult.Error("Ошибка подключения: ${e.message}")
        }
    }

    suspend fun verifyCode(sessionToken: String, code: String): LoginResult = withContext(Dispatchers.IO) {
        try {
            val jwtResult = AlteraApi.verifyLoginCode(sessionToken, code)
            val resp = jwtResult.auth
            if (!resp.success || resp.user == null) {
                return@withContext LoginResult.Error(resp.error ?: "Неверный код")
            }

            // verifyCode's own failures never raise failedAttempts, so only login attempts are
            // rate limited.
            failedAttempts = 0
            val session = buildSession(resp.user)
            cachedSession = session
            saveCredentials(session)
            // Persist the device cookie for subsequent logins from this device
            val deviceCookie = jwtResult.deviceCookie
            // The device cookie arrives only after a 2FA check, and is stored so later loginJwt
            // calls from this device can send it.
            if (deviceCookie != null) saveDeviceCookie(deviceCookie)
            TokenSession.onAuthenticated(jwtResult.accessToken, jwtResult.refreshToken)
            return@withContext LoginResult.Success(session)
        } catch (e: Exception) {
            return@withContext LoginResult.Error("Ошибка подключения: ${e.message}")
        }
    }

    private fun buildSession(user: JwtUser) = AuthSession(
        uuid = user.uuid,
        username = user.username,
        balance = user.balance,
        factionId = user.factionId,
        skinHeadUrl = user.skinHeadUrl,
        loginTimestamp = System.currentTimeMillis()
    )

    /**
     * Persist the device cookie to an encrypted file for re-use on next launcher start.
     * Stored in a separate file (not inside session JSON) so it persists even after logout.
     */
    private fun saveDeviceCookie(cookie: String) {
        try {
            Files.createDirectories(credentialsDir)
            // Errors are swallowed, so a lost cookie only means 2FA is asked for again.
            AtomicIO.writeStringAtomic(deviceFile, encrypt(cookie))
            try {
                Files.setPosixFilePermissions(deviceFile, PosixFilePermissions.fromString("rw-------"))
            } catch (_: UnsupportedOperationException) {}
        } catch (_: Exception) { /* device cookie is optional — never throw on failure */ }
    }

    /** Load previously saved device cookie (from the last 2FA-verified login on this device). */
    private fun loadDeviceCookie(): String? {
        return try {
            // Any read or decrypt failure makes this null, so login goes ahead without a cookie.
            if (Files.exists(deviceFile)) decrypt(Files.readString(deviceFile)) else null
        } catch (_: Exception) { null }
    }

    fun getSession(): AuthSession? {
        // This caches only a non-null session, so while no session exists, each call reads the
        // file again.
        if (cachedSession != null) return cachedSession
        cachedSession = loadCredentials()
        return cachedSession
    }

    fun logout() {
        cachedSession = null
        TokenSession.clear()
        // Keep .altera-device (device cookie) so it is sent on the next login
        try { Files.deleteIfExists(credentialsFile) } catch (_: Exception) {}
    }

    /** Update session with fresh data from profile response */
    fun updateSessionFromProfile(user: JwtUser): AuthSession {
        val session = buildSession(user)
        cachedSession = session
        saveCredentials(session)
        return session
    }

    fun isLoggedIn(): Boolean = getSession() != null

    private fun isRateLimited(): Boolean {
        // The cooldown starts only after maxAttempts (5) failures. The count is not reset after
        // the cooldown, so once 15 minutes pass, each new failure refreshes lastFailedAt and locks
        // again.
        if (failedAttempts < maxAttempts) return false
        val elapsed = System.currentTimeMillis() - lastFailedAt
        return elapsed < cooldownMs
    }

    private fun cooldownRemaining(): Long {
        val elapsed = System.currentTimeMillis() - lastFailedAt
        // Clamped at zero, because the wall clock may move backwards or the cooldown may already
        // be over.
        return maxOf(0L, cooldownMs - elapsed)
    }

    // ===== ENCRYPTED CREDENTIAL STORAGE (master key in OS credential store) =====
    // Key from CredentialStore.getOrCreateMasterKey(credentialsDir).
    // One-time transparent migration from the legacy hostname-derived key.

    // Key derivation for migration ONLY — reproduces the legacy key.
    private fun deriveLegacyKey(): SecretKeySpec {
        val hostname = System.getenv("COMPUTERNAME") ?: System.getenv("HOSTNAME") ?: "altera-local"
        val username = System.getProperty("user.name") ?: "user"
        val seed = "altera-launcher-$hostname-$username"
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        // These parameters must stay byte-for-byte unchanged, or old files can no longer be
        // migrated. The key depends on the host and user name, so files copied from another
        // machine fail here.
        val spec = PBEKeySpec(seed.toCharArray(), "altera-salt-v3".toByteArray(), 65536, 256)
        return SecretKeySpec(factory.generateSecret(spec).encoded, "AES")
    }

    private fun getKey(): SecretKeySpec =
        SecretKeySpec(CredentialStore.getOrCreateMasterKey(credentialsDir), "AES")

    private fun encrypt(plaintext: String): String {
        val key = getKey()
        // A fresh random 96-bit nonce on every call. GCM must never reuse a nonce with the same
        // key. Output is Base64(iv || ciphertext+tag), so a 10-byte plaintext gives 12+10+16 = 38
        // bytes.
        val iv = ByteArray(12)
        SecureRandom().nextBytes(iv)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        val ciphertext = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        val combined = iv + ciphertext
        return Base64.getEncoder().encodeToString(combined)
    }

    private fun decrypt(ciphertext: String): String = decryptWithKey(ciphertext, getKey())

    private fun decryptWithKey(ciphertext: String, key: SecretKeySpec): String {
        val combined = Base64.getDecoder().decode(ciphertext)
        // Layout matches encrypt: the first 12 bytes are the nonce, the rest is ciphertext plus
        // the 16-byte GCM tag. Input shorter than 12 bytes throws here.
        val iv = combined.copyOfRange(0, 12)
        val encrypted = combined.copyOfRange(12, combined.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        return String(cipher.doFinal(encrypted), Charsets.UTF_8)
    }

    // ===== PERSISTENCE =====

    private fun saveCredentials(session: AuthSession) {
        try {
            Files.createDirectories(credentialsDir)
            val json = HttpEngine.json.encodeToString(AuthSession.serializer(), session)
            val encrypted = encrypt(json)
            // Written atomically, so a crash never leaves a half-written file that would then fail
            // to decrypt.
            AtomicIO.writeStringAtomic(credentialsFile, encrypted)
            try {
                // Owner-only access where POSIX is supported. On other file systems the call
                // throws UnsupportedOperationException, which is ignored.
                val perms = PosixFilePermissions.fromString("rw-------")
                Files.setPosixFilePermissions(credentialsFile, perms)
            } catch (_: UnsupportedOperationException) {}
        } catch (e: Exception) {
            // A failed save only logs: the session in memory stays valid for this run.
            System.err.println("Failed to save credentials: ${e.message}")
        }
    }

    private fun loadCredentials(): AuthSession? {
        if (!Files.exists(credentialsFile)) return null
        val encrypted = try {
            Files.readString(credentialsFile)
        } catch (e: IOException) {
            System.err.println("[Auth] Failed to read credentials: ${e.message}")
            return null
        }

        // 1) master key — the normal path
        try {
            // Normal path: only a crypto failure (wrong key, bad tag) falls through to the legacy
            // key. Corrupt JSON, a bad Base64 string or input shorter than the nonce clears the
            // file and returns null.
            return HttpEngine.json.decodeFromString(
                AuthSession.serializer(), decryptWithKey(encrypted, getKey())
            )
        } catch (_: AEADBadTagException) {
            // fall through to legacy migration
        } catch (_: GeneralSecurityException) {
            // fall through to legacy migration
        } catch (e: IllegalArgumentException) {
            // corrupt JSON (SerializationException) or bad Base64 -> the file itself is bad
            System.err.println("[Auth] Corrupted credential file, clearing: ${e.message}")
            try { Files.deleteIfExists(credentialsFile) } catch (_: IOException) {}
            return null
        } catch (e: IndexOutOfBoundsException) {
            // shorter than the nonce -> the file itself is bad
            System.err.println("[Auth] Corrupted credential file, clearing: ${e.message}")
            try { Files.deleteIfExists(credentialsFile) } catch (_: IOException) {}
            return null
        }

        // 2) legacy key -> one-time transparent migration
        return try {
            // Legacy fallback: if this key decrypts, the session is written back under the master
            // key, so the legacy path runs at most once per file.
            val session = HttpEngine.json.decodeFromString(
                AuthSession.serializer(), decryptWithKey(encrypted, deriveLegacyKey())
            )
            System.err.println("[Auth] Migrating credentials from legacy key to OS keychain")
            try { saveCredentials(session) } catch (_: Exception) {}
            session
        } catch (e: GeneralSecurityException) {
            // Both keys fail: keep the file and require re-login; the file is
            // overwritten with the current key on the next successful login.
            System.err.println("[Auth] Decrypt failed (key mismatch) — keeping session, re-login this session: ${e.message}")
            // Neither key works. The file is kept, and null forces a fresh login, whose
            // saveCredentials overwrites it with the current key.
            null
        } catch (e: SerializationException) {
            // decrypted fine but JSON is corrupt -> the file itself is bad
            System.err.println("[Auth] Corrupted credential JSON, clearing: ${e.message}")
            // Decryption succeeded but the JSON is bad, so no key would help. The file is deleted
            // so later launches stop retrying it.
            try { Files.deleteIfExists(credentialsFile) } catch (_: IOException) {}
            null
        }
    }
}
