/*
 * Enumerates exactly three operating system kinds: Windows, macOS and Linux.
 */
package ru.torrazo.launcher.model

enum class OsType { WINDOWS, MACOS, LINUX }
