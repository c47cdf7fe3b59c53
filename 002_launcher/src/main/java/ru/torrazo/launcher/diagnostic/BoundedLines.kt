/*
 * Splits a character stream into lines at '\n', skipping '\r' and keeping at most limit characters
 * of each line, and passes every finished line to accept.
 */
package ru.torrazo.launcher.diagnostic

import java.io.Reader

fun readBoundedLines(
    reader: Reader,
    limit: Int = 2048,
    accept: (String) -> Unit,
) {
    val chunk = CharArray(2048)
    val line = StringBuilder(limit)
    var hasContent = false
    while (true) {
        val count = reader.read(chunk)
        if (count < 0) break
        for (i in 0 until count) {
            val c = chunk[i]
            when (c) {
                '\n' -> {
                    accept(line.toString())
                    line.setLength(0)
                    hasContent = false
                }

                '\r' -> Unit
                else -> {
                    hasContent = true
                    // Characters beyond the limit are dropped, the line itself is still reported
                    if (line.length < limit) line.append(c)
                }
            }
        }
    }
    // A last line without a trailing '\n' is reported only if it held a character other than '\r',
    // so input that ends in '\n' adds no empty line.
    if (hasContent) accept(line.toString())
}
