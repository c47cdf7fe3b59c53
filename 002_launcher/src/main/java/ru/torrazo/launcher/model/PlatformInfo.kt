/*
 * Reads the JVM's os.name, os.arch and os.version properties through detect, maps them onto OsType
 * and ArchType, and derives the natives classifier string from that pair.
 */
package ru.torrazo.launcher.model

data class PlatformInfo(
    val os: OsType,
    val arch: ArchType,
    val osVersion: String,
) {
    companion object {
        fun detect(): PlatformInfo {
            val osName = System.getProperty("os.name", "").lowercase()
            val archName = System.getProperty("os.arch", "").lowercase()
            // Names are matched by substring after lowercasing; any name that matches neither
            // test, including an empty one, falls back to LINUX.
            val os = when {
                osName.contains("win") -> OsType.WINDOWS
                osName.contains("mac") || osName.contains("darwin") -> OsType.MACOS
                else -> OsType.LINUX
            }
            // Only exact names match, so unlisted values such as "amd64" or "x86_64" reach the X64
            // default.
            val arch = when (archName) {
                "x86", "i386", "i686" -> ArchType.X86
                "aarch64", "arm64" -> ArchType.ARM64
                else -> ArchType.X64
            }
            val osVersion = System.getProperty("os.version", "unknown")
            return PlatformInfo(os, arch, osVersion)
        }
    }

    /**
     * X64 Windows gets no suffix; on macOS and Linux only ARM64 adds one, so an X86 Linux machine
     * gets plain "natives-linux".
     */
    val nativeClassifier: String get() = when (os) {
        OsType.WINDOWS -> when (arch) {
            ArchType.X86 -> "natives-windows-x86"
            ArchType.ARM64 -> "natives-windows-arm64"
            else -> "natives-windows"
        }
        OsType.MACOS -> if (arch == ArchType.ARM64) "natives-macos-arm64" else "natives-macos"
        OsType.LINUX -> if (arch == ArchType.ARM64) "natives-linux-arm64" else "natives-linux"
    }
}
