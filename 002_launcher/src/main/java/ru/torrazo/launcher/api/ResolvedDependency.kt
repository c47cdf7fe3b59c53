package ru.torrazo.launcher.api

/**
 * One dependency of a project, with its display details.
 */
data class ResolvedDependency(
    val projectId: String,
    val slug: String,
    val title: String,
    val description: String = "",
    val iconUrl: String? = null,
    /** Kind of dependency; "required" marks a mandatory one. */
    val dependencyType: String = "required",
) {
    /**
     * Exact, case-sensitive match: any other value, including an empty string or a different
     * casing, counts as not required.
     */
    val isRequired: Boolean get() = dependencyType == "required"
}
