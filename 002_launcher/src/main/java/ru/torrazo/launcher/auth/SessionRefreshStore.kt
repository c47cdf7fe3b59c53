package ru.torrazo.launcher.auth

import java.io.IOException

/**
 * Persistence seam for the refresh token, so session logic runs without touching disk or crypto.
 */
interface SessionRefreshStore {
    /** Decrypted refresh token currently on disk, or null. */
    fun read(): String?

    /** Cheap existence check — existence alone does not prove a readable session. */
    fun exists(): Boolean

    /** Replace the stored token, or delete it when null. */
    @Throws(IOException::class)
    fun replace(token: String?)
}
