/*
 * Declares suspending skin-library operations (listing, fetching PNG bytes, uploading, applying,
 * resetting, polling a request's status, deleting), each returning a SkinApiResult.
 */
package ru.torrazo.launcher.api

interface SkinLibraryBackend {
    suspend fun list(): SkinApiResult<SkinLibrary>
    suspend fun png(id: Long): SkinApiResult<ByteArray>
    suspend fun upload(png: ByteArray, name: String, variant: SkinVariant): SkinApiResult<LibrarySkin>
    suspend fun apply(id: Long): SkinApiResult<Long>
    suspend fun reset(): SkinApiResult<Long>
    suspend fun requestStatus(requestId: Long): SkinApiResult<SkinRequestStatus>
    suspend fun delete(id: Long): SkinApiResult<Unit>
}
