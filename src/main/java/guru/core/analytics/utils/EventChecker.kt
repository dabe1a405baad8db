/*
 * Checks whether an event name contains anything besides ASCII letters, digits and underscore, and
 * whether a char is an ASCII letter.
 */
package guru.core.analytics.utils

/**
 * @suppress
 */
internal object EventChecker {
    private val nonAlphaNumeric = "[^a-zA-Z0-9_]".toRegex()

    fun containsNonAlphaNumeric(name: String): Boolean {
        return nonAlphaNumeric.containsMatchIn(name)
    }

    fun isAlphabet(c: Char) = (c in 'a'..'z' || c in 'A'..'Z')
}
