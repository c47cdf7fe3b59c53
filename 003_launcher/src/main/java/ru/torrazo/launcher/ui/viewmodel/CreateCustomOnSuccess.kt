package ru.torrazo.launcher.ui.viewmodel

import kotlin.Result

/* ------- действия со сборками ------- */

internal fun createCustomOnSuccess(onResult: (Result<Unit>) -> Unit) = onResult(Result.success(Unit))
