package ru.torrazo.launcher.anticheat

/** Predicate that checks a resource pack entry name against the sanitizer's x-ray keywords. */
class SuspiciousXrayMatcher2(private val instanceSanitizer: InstanceSanitizer) : (String) -> Boolean {
    /**
     * Same delegation as SuspiciousXrayMatcher1; any change to keyword matching belongs in
     * InstanceSanitizer.
     */
    override fun invoke(text: String): Boolean = instanceSanitizer.matchesXrayKeyword(text)
}
