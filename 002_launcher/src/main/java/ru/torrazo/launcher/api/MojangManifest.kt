/*
 * Decoded root: the latest ids plus a version list, each defaulted when absent.
 */
package ru.torrazo.launcher.api

import kotlinx.serialization.Serializable

@Serializable
internal data class MojangManifest(
    val latest: MojangLatest = MojangLatest(),
    val versions: List<MojangVersion> = emptyList(),
)
