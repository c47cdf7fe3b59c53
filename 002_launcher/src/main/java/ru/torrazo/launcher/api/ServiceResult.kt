/*
 * Models a service call's outcome: Ok carries the returned value, while each object names one
 * failure kind without data.
 */
package ru.torrazo.launcher.api

/**
 * Because T is covariant, the failure objects typed ServiceResult<Nothing> fit wherever any
 * ServiceResult<T> is expected.
 */
sealed class ServiceResult<out T> {
    data class Ok<T>(val value: T) : ServiceResult<T>()
    data object Unauthorized : ServiceResult<Nothing>()
    data object Forbidden : ServiceResult<Nothing>()
    data object RateLimited : ServiceResult<Nothing>()
    data object Unavailable : ServiceResult<Nothing>()
    data object NotFound : ServiceResult<Nothing>()
}
