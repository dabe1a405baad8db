/*
 * Three outcomes a result can map to: success, error or ignored.
 */
package guru.core.analytics.data.db.utils

enum class ResultBehavior {
    SUCCESS,
    ERROR,
    IGNORE
}
