package ru.torrazo.launcher.api

import kotlinx.serialization.Serializable

/**
 * Ссылка на запрос скина, принятый сервером. Без [requestId] ссылки нет.
 */
@Serializable
data class SkinRequestRef(val requestId: Long? = null)
