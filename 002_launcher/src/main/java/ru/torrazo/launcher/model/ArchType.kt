/*
 * Enumerates three CPU architectures as plain constants: X64, X86 and ARM64.
 */
package ru.torrazo.launcher.model

enum class ArchType {
    X64,
    X86,
    ARM64,
}
