/*
 * Signals failure to onResult by wrapping the exception in Result.failure.
 */
package ru.torrazo.launcher.ui.viewmodel

import kotlin.Result

internal fun createCustomOnFailure(
    onResult: (Result<Unit>) -> Unit,
    e: Exception,
) = onResult(Result.failure(e))
