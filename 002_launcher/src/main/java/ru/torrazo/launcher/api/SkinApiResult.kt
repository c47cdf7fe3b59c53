package ru.torrazo.launcher.api

/**
 * Result of a skin API call: either a value or a typed [SkinApiError].
 */
sealed class SkinApiResult<out T> {
    data class Ok<T>(val value: T) : SkinApiResult<T>()
    data class Failure(val error: SkinApiError) : SkinApiResult<Nothing>()

    /**
     * Failure yields null, so a null result cannot tell failure from an Ok holding null.
     */
    fun valueOrNull(): T? = (this as? Ok)?.value
}
