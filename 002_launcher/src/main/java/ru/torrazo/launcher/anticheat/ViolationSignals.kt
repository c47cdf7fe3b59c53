package ru.torrazo.launcher.anticheat

import kotlinx.serialization.Serializable

/** Агрегированные сигналы нарушений с номером схемы и версией клиента. */
@Serializable
data class ViolationSignals(
    val schema: Int,
    val clientVersion: String,
    val signals: List<ViolationSignal>,
)
