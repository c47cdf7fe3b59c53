/*
 * Closed set of operations: moving one path to another, or a marker pairing a path with text.
 */
package ru.torrazo.launcher.update

import java.nio.file.Path

sealed class Op {
    data class Move(val src: Path, val dst: Path) : Op()
    data class Marker(val file: Path, val content: String) : Op()
}
