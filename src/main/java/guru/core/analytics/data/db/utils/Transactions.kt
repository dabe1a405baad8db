/*
 * Wraps a Room transaction in a lazy Maybe: the callback runs inside runInTransaction only when
 * the Maybe is subscribed, and its TransactionResult decides between emitting a value, completing
 * empty or signalling an error.
 */
package guru.core.analytics.data.db.utils

import androidx.room.RoomDatabase
import io.reactivex.Maybe
import java.util.concurrent.Callable

@JvmOverloads
fun <T> RoomDatabase.runInTransactionEx(callback: () -> TransactionResult<T>?, defVal: T? = null): Maybe<T> {
    return Maybe.create {
        // A null callback result counts as SUCCESS with defVal, so with no default the Maybe
        // completes empty.
        val result = runInTransaction(Callable(callback)) ?: TransactionResult(defVal, ResultBehavior.SUCCESS)

        when (result.behavior) {
            ResultBehavior.SUCCESS -> {
                result.value?.let {
                    value ->
                        it.onSuccess(value)
                }
                it.onComplete()
            }
            ResultBehavior.ERROR -> {
                it.onError(DatabaseException("runInTransaction error!", result.cause))
            }
            else -> it.onComplete()
        }
    }
}
