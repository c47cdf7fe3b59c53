package ru.torrazo.launcher.ui.viewmodel

import ru.torrazo.launcher.model.KothPoint

/**
 * Снимок KoTH-точек [points] и момент их получения [fetchedAt].
 */
data class KothSnapshot(
    val points: List<KothPoint>,
    val fetchedAt: Long,
)
