/*
 * A serializable record that pairs a violation code with a count.
 */
package ru.torrazo.launcher.anticheat

import kotlinx.serialization.Serializable

@Serializable
data class ViolationSignal(val code: String, val count: Int)
