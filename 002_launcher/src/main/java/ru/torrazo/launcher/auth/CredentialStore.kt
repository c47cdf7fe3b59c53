/*
 * Provides a 32-byte random master key and keeps copies of it in two places: a Base64 text file in
 * a directory the caller passes in, and a per-OS secret store. getOrCreateMasterKey tries the file
 * first, then the secret store chosen by the OS (detected once when the object is first used), and
 * only then generates a new key. A key found in the store is copied into the file; a new key is
 * offered to the store and then written to the file. The store backends run the security,
 * PowerShell or secret-tool commands, and each turns any exception into null or false, so a store
 * that is not there only means falling back to the file. deleteMasterKey removes both copies.
 */
package ru.torrazo.launcher.auth

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import java.util.Base64
import ru.torrazo.launcher.model.OsType
import ru.torrazo.launcher.model.PlatformInfo
import ru.torrazo.launcher.util.AtomicIO

/**
 * OS keychain integration for storing the 256-bit master key.
 * Single Keychain entry.
 *
 * macOS: security CLI
 * Windows: DPAPI-protected file via PowerShell
 * Linux: secret-tool (libsecret)
 */
object CredentialStore {

    /**
     * On macOS and Linux, SERVICE_NAME and ACCOUNT_NAME together pick out the one stored entry, so
     * load, store and delete must all pass the same pair to address the same item.
     */
    private const val SERVICE_NAME = "altera-launcher"
    private const val ACCOUNT_NAME = "master-key"
    /**
     * 32 bytes encode to 44 Base64 characters (43 plus one '=' pad), which passes the 40-character
     * check used when reading the key file.
     */
    private const val KEY_SIZE_BYTES = 32

    /**
     * Evaluated once at object initialization; every dispatch below reads this cached value rather
     * than detecting the OS again.
     */
    private val platform = PlatformInfo.detect()

    /**
     * Get the master key. Creates a new one if it doesn't exist.
     * Lookup order: file → keychain → generate new.
     */
    fun getOrCreateMasterKey(fallbackDir: Path): ByteArray {
        // The file takes priority, so when the file and the secret store hold different keys, the
        // file's key is returned and the store is never queried.
        readKeyFile(fallbackDir)?.let { return it }

        val keychainKey = tryLoadFromKeychain()
        if (keychainKey != null) {
            // A failure to write the file is discarded and the store key is still returned; the
            // next call then reaches the store again.
            runCatching { persistKeyFile(fallbackDir, keychainKey) }
            return keychainKey
        }

        val newKey = ByteArray(KEY_SIZE_BYTES).also { SecureRandom().nextBytes(it) }
        // Both the Boolean result and any exception are dropped, so the file copy is written
        // whether or not the store accepted the key.
        runCatching { tryStoreInKeychain(newKey) }

        // getOrCreateFromFile checks the file again, and if a valid file has appeared since the
        // first read, that file's key is returned instead of newKey.
        return getOrCreateFromFile(fallbackDir, newKey)
    }

    private fun readKeyFile(dir: Path): ByteArray? {
        val keyFile = dir.resolve(".keyfile")
        if (!Files.exists(keyFile)) return null
        return try {
            val encoded = Files.readString(keyFile).trim()
            // Content shorter than 40 characters counts as no key, and malformed Base64 throws
            // into the catch, so both cases make the caller go on to the secret store.
            if (encoded.length >= 40) Base64.getDecoder().decode(encoded) else null
        } catch (_: Exception) {
            null
        }
    }

    private fun persistKeyFile(dir: Path, key: ByteArray) {
        val keyFile = dir.resolve(".keyfile")
        Files.createDirectories(dir)
        AtomicIO.writeStringAtomic(keyFile, Base64.getEncoder().encodeToString(key))
        try {
            // Permissions are set after the atomic write; file systems without POSIX support throw
            // UnsupportedOperationException, which is ignored, while other I/O errors propagate to
            // the runCatching in getOrCreateMasterKey.
            Files.setPosixFilePermissions(keyFile, PosixFilePermissions.fromString("rw-------"))
        } catch (_: UnsupportedOperationException) { /* non-POSIX file system */ }
    }

    /**
     * Delete the master key from the keychain and the file-based fallback.
     */
    fun deleteMasterKey(fallbackDir: Path) {
        // tryDeleteFromKeychain swallows every exception, so the file deletion below is always
        // attempted.
        tryDeleteFromKeychain()
        // Also remove file-based fallback
        val keyFile = fallbackDir.resolve(".keyfile")
        try { Files.deleteIfExists(keyFile) } catch (_: Exception) {}
    }

    // ─── Keychain dispatch ───────────────────────────────────────────────────

    private fun tryLoadFromKeychain(): ByteArray? = when (platform.os) {
        // The when has no else branch, so it compiles only while these three cases cover every
        // OsType value; adding an OS means adding a branch in all three dispatchers.
        OsType.MACOS -> loadFromMacKeychain()
        OsType.WINDOWS -> loadFromWindowsCredManager()
        OsType.LINUX -> loadFromLinuxSecretTool()
    }

    /**
     * The Boolean result reports whether the store accepted the key; getOrCreateMasterKey, its
     * only caller here, ignores it.
     */
    private fun tryStoreInKeychain(key: ByteArray): Boolean = when (platform.os) {
        OsType.MACOS -> storeInMacKeychain(key)
        OsType.WINDOWS -> storeInWindowsCredManager(key)
        OsType.LINUX -> storeInLinuxSecretTool(key)
    }

    private fun tryDeleteFromKeychain() {
        try {
            when (platform.os) {
                OsType.MACOS -> deleteFromMacKeychain()
                OsType.WINDOWS -> deleteFromWindowsCredManager()
                OsType.LINUX -> deleteFromLinuxSecretTool()
            }
        } catch (_: Exception) { /* best effort */ }
    }

    // ─── macOS Keychain ──────────────────────────────────────────────────────

    private fun loadFromMacKeychain(): ByteArray? = try {
        // With -w, security prints only the stored secret, which is the Base64 text written by
        // storeInMacKeychain.
        val process = ProcessBuilder(
            "security", "find-generic-password",
            "-s", SERVICE_NAME,
            "-a", ACCOUNT_NAME,
            "-w"
        ).redirectErrorStream(true).start()
        // Output is read to the end before waiting, so the child cannot block on a full pipe while
        // this thread waits for it to exit.
        val output = process.inputStream.bufferedReader().readText().trim()
        val exitCode = process.waitFor()
        if (exitCode == 0 && output.isNotBlank()) {
            Base64.getDecoder().decode(output)
        } else null
    } catch (_: Exception) { null }

    /**
     * deleteFromMacKeychain runs first, so any old entry is gone even if the add below fails.
     */
    private fun storeInMacKeychain(key: ByteArray): Boolean = try {
        val encoded = Base64.getEncoder().encodeToString(key)
        // Delete existing if present
        deleteFromMacKeychain()
        // The command is sent through stdin in interactive mode, so the secret is not in the
        // argument list. -U updates the item if it exists.
        val process = ProcessBuilder(
            "security", "-i"
        ).redirectErrorStream(true).start()
        // Closing the stream through use sends end of input, which ends the interactive security
        // session so that waitFor can return.
        process.outputStream.use {
            // The Base64 alphabet has no spaces, so the unquoted key stays a single token on the
            // command line.
            it.write("add-generic-password -U -s $SERVICE_NAME -a $ACCOUNT_NAME -w $encoded\n".toByteArray())
            it.flush()
        }
        process.waitFor() == 0
    } catch (_: Exception) { false }

    private fun deleteFromMacKeychain() {
        try {
            // The exit status is ignored, so deleting an entry that does not exist is not treated
            // as an error.
            ProcessBuilder(
                "security", "delete-generic-password",
                "-s", SERVICE_NAME,
                "-a", ACCOUNT_NAME
            ).redirectErrorStream(true).start().waitFor()
        } catch (_: Exception) {}
    }

    // ─── Windows Credential Manager (via DPAPI) ──────────────────────────────

    private fun loadFromWindowsCredManager(): ByteArray? = try {
        val script = """${'$'}cred = Get-StoredCredential -Target '$SERVICE_NAME' -ErrorAction SilentlyContinue
if (${'$'}cred) { 
    [System.Convert]::ToBase64String([System.Text.Encoding]::UTF8.GetBytes(${'$'}cred.GetNetworkCredential().Password))
}"""
        ProcessBuilder(
            "powershell", "-NoProfile", "-NonInteractive", "-Command",
            """Add-Type -AssemblyName System.Security
${'$'}target = '$SERVICE_NAME'
${'$'}credPtr = [IntPtr]::Zero
${'$'}result = [CredentialManager.NativeMethods]::CredRead(${'$'}target, 1, 0, [ref]${'$'}credPtr)"""
        ).redirectErrorStream(true).start()
        // The key itself is read from the DPAPI-protected file
        loadFromWindowsDpapi()
    } catch (_: Exception) { null }

    /** Windows: use DPAPI-protected file as primary storage */
    private fun loadFromWindowsDpapi(): ByteArray? = try {
        // getWindowsDpapiPath gives the file under APPDATA that holds the encrypted string written
        // by storeInWindowsDpapi.
        val dpapiFile = getWindowsDpapiPath()
        // This return exits the whole function with null, which makes getOrCreateMasterKey
        // generate a key.
        if (!Files.exists(dpapiFile)) return null
        val encrypted = Files.readString(dpapiFile).trim()
        // Single quotes are doubled so the file content stays inside the PowerShell string literal
        val quoted = encrypted.replace("'", "''")
        // Without -AsPlainText, ConvertTo-SecureString reads its input as a DPAPI-encrypted
        // string, which only the same Windows user can decrypt; the script prints the plaintext
        // that was stored, that is, the key's Base64 text.
        val process = ProcessBuilder(
            "powershell", "-NoProfile", "-NonInteractive", "-Command",
            """
            ${'$'}secure = ConvertTo-SecureString '$quoted'
            ${'$'}ptr = [System.Runtime.InteropServices.Marshal]::SecureStringToBSTR(${'$'}secure)
            try { [System.Runtime.InteropServices.Marshal]::PtrToStringBSTR(${'$'}ptr) }
            finally { [System.Runtime.InteropServices.Marshal]::ZeroFreeBSTR(${'$'}ptr) }
            """.trimIndent()
        ).redirectErrorStream(true).start()
        // The wait is bounded at five seconds, and the output is read only after the process has
        // exited; on timeout the child is killed and null lets the caller fall back.
        if (!process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) {
            process.destroyForcibly()
            System.err.println("[CredentialStore] DPAPI load timed out (5s) — falling back to file key")
            return null
        }
        val output = process.inputStream.bufferedReader().readText().trim()
        // The printed text is the Base64 form that storeInWindowsDpapi encrypted, so decoding it
        // gives the original key bytes.
        if (process.exitValue() == 0 && output.isNotBlank()) {
            Base64.getDecoder().decode(output)
        } else {
            System.err.println("[CredentialStore] DPAPI load failed (exit ${process.exitValue()}) — falling back to file key")
            null
        }
    } catch (_: Exception) { null }

    private fun storeInWindowsCredManager(key: ByteArray): Boolean = try {
        storeInWindowsDpapi(key)
    } catch (_: Exception) { false }

    private fun storeInWindowsDpapi(key: ByteArray): Boolean = try {
        // Base64 text contains no single quote, so unlike the file content in loadFromWindowsDpapi
        // it needs no doubling inside the quoted PowerShell literal.
        val encoded = Base64.getEncoder().encodeToString(key)
        val dpapiFile = getWindowsDpapiPath()
        Files.createDirectories(dpapiFile.parent)
        val process = ProcessBuilder(
            "powershell", "-NoProfile", "-NonInteractive", "-Command",
            """
            ${'$'}secure = ConvertTo-SecureString '$encoded' -AsPlainText -Force
            ConvertFrom-SecureString ${'$'}secure
            """.trimIndent()
        ).redirectErrorStream(true).start()
        if (!process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) {
            process.destroyForcibly()
            System.err.println("[CredentialStore] DPAPI store timed out (5s) — using file key only")
            return false
        }
        val output = process.inputStream.bufferedReader().readText().trim()
        if (process.exitValue() == 0 && output.isNotBlank()) {
            // Only the DPAPI-encrypted output of ConvertFrom-SecureString reaches this file, not
            // the Base64 key itself.
            AtomicIO.writeStringAtomic(dpapiFile, output)
            true
        } else false
    } catch (_: Exception) { false }

    private fun deleteFromWindowsCredManager() {
        try { Files.deleteIfExists(getWindowsDpapiPath()) } catch (_: Exception) {}
    }

    private fun getWindowsDpapiPath(): Path {
        // When APPDATA is unset, the path is built under the user's home directory instead.
        val appData = System.getenv("APPDATA") ?: System.getProperty("user.home")
        return Path.of(appData, ".altera-launcher", ".dpapi-key")
    }

    // ─── Linux secret-tool ───────────────────────────────────────────────────

    private fun loadFromLinuxSecretTool(): ByteArray? = try {
        val process = ProcessBuilder(
            "secret-tool", "lookup",
            "service", SERVICE_NAME,
            "account", ACCOUNT_NAME
        ).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText().trim()
        val exitCode = process.waitFor()
        if (exitCode == 0 && output.isNotBlank()) {
            Base64.getDecoder().decode(output)
        } else null
    } catch (_: Exception) { null }

    private fun storeInLinuxSecretTool(key: ByteArray): Boolean = try {
        val encoded = Base64.getEncoder().encodeToString(key)
        // The secret is not in the argument list; secret-tool store reads it from standard input,
        // written below.
        val process = ProcessBuilder(
            "secret-tool", "store",
            "--label", "Altera Launcher Master Key",
            "service", SERVICE_NAME,
            "account", ACCOUNT_NAME
        ).redirectErrorStream(true).start()
        // Closing standard input marks the end of the secret, which lets secret-tool save it and
        // exit.
        process.outputStream.use { it.write(encoded.toByteArray()); it.flush() }
        process.waitFor() == 0
    } catch (_: Exception) { false }

    private fun deleteFromLinuxSecretTool() {
        try {
            ProcessBuilder(
                "secret-tool", "clear",
                "service", SERVICE_NAME,
                "account", ACCOUNT_NAME
            ).redirectErrorStream(true).start().waitFor()
        } catch (_: Exception) {}
    }

    // ─── File-based fallback ─────────────────────────────────────────────────

    private fun getOrCreateFromFile(dir: Path, newKey: ByteArray): ByteArray {
        val keyFile = dir.resolve(".keyfile")
        if (Files.exists(keyFile)) {
            try {
                val encoded = Files.readString(keyFile).trim()
                // This uses the same 40-character rule as readKeyFile, so a file rejected there is
                // also rejected here and gets overwritten.
                if (encoded.length >= 40) {
                    return Base64.getDecoder().decode(encoded)
                }
            } catch (_: Exception) {}
        }

        // Save the pre-generated key to file
        Files.createDirectories(dir)
        val encoded = Base64.getEncoder().encodeToString(newKey)
        // The atomic write replaces any short or unreadable key file with newKey's Base64 text.
        AtomicIO.writeStringAtomic(keyFile, encoded)

        try {
            // Restrict to owner only on POSIX
            Files.setPosixFilePermissions(keyFile, PosixFilePermissions.fromString("rw-------"))
        } catch (_: UnsupportedOperationException) {
            // Non-POSIX file system
        }

        System.err.println("[CredentialStore] Using file-based key storage (OS keychain unavailable)")
        // The returned bytes are the ones just written, so the next call reads this same key from
        // the file.
        return newKey
    }
}
