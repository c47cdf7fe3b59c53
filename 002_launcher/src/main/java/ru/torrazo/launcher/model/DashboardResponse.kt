/*
 * Serializable dashboard reply; every field has a default, so absent JSON keys still decode.
 */
package ru.torrazo.launcher.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

// ─────────────────────────────────────────────────────────────────
// DASHBOARD
// ─────────────────────────────────────────────────────────────────

@Serializable
data class DashboardResponse(
    val success: Boolean = false,
    val player: DashboardPlayer? = null,
    val achievements: Map<String, List<JsonElement>> = emptyMap()
) {
    /**
     * Sums all group sizes, e.g. 3 and 2 give 5; an empty map gives 0.
     */
    val achievementCount: Int get() = achievements.values.sumOf { it.size }
}
