/*
 * Wraps transform's output in SkinApiResult.Ok; exceptions from transform propagate uncaught.
 */
package ru.torrazo.launcher.api

internal suspend inline fun <T, R> mapSkinResult(value: T, transform: suspend (T) -> R): SkinApiResult<R> =
    SkinApiResult.Ok(transform(value))
