/*
 * Outcome of a transaction callback: an optional value, a SUCCESS, ERROR or IGNORE behavior, and
 * an optional error cause, with one companion factory for each kind.
 */
package guru.core.analytics.data.db.utils

data class TransactionResult<T>(val value: T?, val behavior: ResultBehavior, val cause: Throwable? = null) {
    companion object {
        fun <R> obtainIgnoreResult() = TransactionResult<R>(null, ResultBehavior.IGNORE)
        fun <R> obtainSuccessResult(value: R? = null) = TransactionResult(value, ResultBehavior.SUCCESS)
        fun <R> obtainErrorResult(throwable: Throwable? = null) = TransactionResult<R>(null, ResultBehavior.ERROR, throwable)
    }

}
