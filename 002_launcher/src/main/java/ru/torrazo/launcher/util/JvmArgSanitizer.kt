package ru.torrazo.launcher.util

/**
 * Sanitizes user-provided and external JVM arguments.
 *
 * Only known-safe prefixes are allowed. A whitelist approach prevents
 * injection of dangerous arguments like -javaagent:, -agentlib:, etc.
 */
object JvmArgSanitizer {

    /**
     * Entries ending in a space also match their trimmed form in isAllowed, so "-cp " accepts both
     * a bare "-cp" and "-cp x".
     */
    private val ALLOWED_PREFIXES = listOf(
        "-Xmx",
        "-Xms",
        "-Xss",
        "-Xmn",
        "-XX:",
        "-D",
        "--add-opens=",
        "--add-opens ",
        "--add-exports=",
        "--add-exports ",
        "--add-reads=",
        "--add-reads ",
        "--add-modules=",
        "--add-modules ",
        "-cp ",
        "-classpath ",
        "-ea",
        "-da",
        "-esa",
        "-dsa",
        "-verbose:",
        "-server",
        "-client",
        "-XstartOnFirstThread",
        "--illegal-access=",
        "-p ",
        "--module-path"
    )

    /**
     * Dangerous patterns that must never appear in JVM args,
     * regardless of any prefix match.
     */
    private val BLOCKED_PATTERNS = listOf(
        "-javaagent:",
        "-javaagent=",
        "-agentpath:",
        "-agentpath=",
        "-agentlib:",
        "-agentlib=",
        "onoutofmemoryerror",
        "onerror"
    )

    /**
     * Sanitize a list of JVM arguments, removing any that don't match
     * the whitelist or contain blocked patterns.
     *
     * @param args Raw JVM argument list
     * @param source Label for logging
     * @param log Optional logging callback
     * @return Filtered list containing only safe arguments
     */
    fun sanitize(
        args: List<String>,
        source: String = "unknown",
        log: (String) -> Unit = {}
    ): List<String> {
        // Keeps the input order and drops rejected args whole rather than editing them.
        return args.mapNotNull { arg ->
            if (isAllowed(arg)) {
                arg
            } else {
                log("  [SECURITY] Blocked JVM arg from $source: $arg")
                null
            }
        }
    }

    /**
     * Parse a user-provided JVM arguments string into a list.
     * Splits on whitespace but preserves quoted values (e.g., "-DcustomProp=hello world").
     */
    fun parseUserArgs(jvmArgs: String): List<String> {
        // Blank or whitespace-only input yields no args.
        if (jvmArgs.isBlank()) return emptyList()

        val result = mutableListOf<String>()
        val current = StringBuilder()
        var inQuotes = false
        var quoteChar = ' '

        for (ch in jvmArgs) {
            when {
                // Quote characters stay in the token: -Dp="a b" becomes one token that still holds
                // its quotes.
                !inQuotes && (ch == '"' || ch == '\'') -> {
                    inQuotes = true
                    quoteChar = ch
                    current.append(ch)
                }
                // Only the opening quote character closes the span, so a ' inside "..." is kept as
                // text.
                inQuotes && ch == quoteChar -> {
                    inQuotes = false
                    current.append(ch)
                }
                !inQuotes && ch.isWhitespace() -> {
                    if (current.isNotEmpty()) {
                        result.add(current.toString())
                        current.clear()
                    }
                }
                else -> current.append(ch)
            }
        }
        // Flushes the last token; with an unclosed quote, everything after it becomes one token.
        if (current.isNotEmpty()) result.add(current.toString())

        return result
    }

    /**
     * Check if a single JVM argument is allowed.
     */
    fun isAllowed(arg: String): Boolean {
        // Trimming applies only to the check; sanitize returns the original untrimmed string.
        val trimmed = arg.trim()
        if (trimmed.isEmpty()) return false

        // Check blocked patterns first (case-insensitive)
        val lower = trimmed.lowercase()
        // This runs before the whitelist and on lowercased text, so "-XX:OnOutOfMemoryError=cmd"
        // is rejected even though "-XX:" is allowed.
        if (BLOCKED_PATTERNS.any { lower.contains(it) }) return false

        // Check whitelist
        return ALLOWED_PREFIXES.any { prefix ->
            trimmed.startsWith(prefix) || trimmed.startsWith(prefix.trimEnd())
        }
    }
}
