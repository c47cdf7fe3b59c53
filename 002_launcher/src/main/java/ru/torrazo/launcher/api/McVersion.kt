package ru.torrazo.launcher.api

// ─── Minecraft versions ───────────────────────────────────────────────────────

enum class McVersionType {
    /**
     * The `when` in displayLabel has no else branch, so adding a constant here fails compilation
     * until it gets a label.
     */
    RELEASE,
    SNAPSHOT;

    // Human-readable name of the version type
    val displayLabel: String
        get() = when (this) {
            RELEASE -> "Релиз"
            SNAPSHOT -> "Снапшот"
        }
}
