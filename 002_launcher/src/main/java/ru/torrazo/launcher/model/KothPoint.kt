package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable

// Модели KOTH-эвента. Все поля опциональны с дефолтами.

@Serializable
data class KothPoint(
    val id: String = "",
    val name: String = "",
    val durationMin: Int = 0,
    val slots: List<KothSlot> = emptyList(),
    val next: KothNext? = null,
    val owner: KothOwner? = null,
)
