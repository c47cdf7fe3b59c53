package ru.torrazo.launcher.anticheat

/** Predicate that checks a resource pack entry name against the sanitizer's x-ray keywords. */
class SuspiciousXrayMatcher1(private val instanceSanitizer: InstanceSanitizer) : (String) -> Boolean {
    /**
     * Delegates entirely to the sanitizer, so matching rules and case handling live in
     * matchesXrayKeyword, not here.
     */
    override fun invoke(text: String): Boolean = instanceSanitizer.matchesXrayKeyword(text)
}
