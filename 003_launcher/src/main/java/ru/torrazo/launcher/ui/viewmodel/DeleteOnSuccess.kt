/*
 * Signals success to onResult with Result.success(Unit), carrying no value.
 */
package ru.torrazo.launcher.ui.viewmodel

import kotlin.Result

internal fun deleteOnSuccess(onResult: (Result<Unit>) -> Unit) = onResult(Result.success(Unit))
