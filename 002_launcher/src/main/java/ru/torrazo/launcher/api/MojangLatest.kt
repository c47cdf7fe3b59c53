/*
 * Holds the latest release and snapshot ids; absent fields decode as empty strings.
 */
package ru.torrazo.launcher.api

import kotlinx.serialization.Serializable

@Serializable
internal data class MojangLatest(
    val release: String = "",
    val snapshot: String = "",
)
