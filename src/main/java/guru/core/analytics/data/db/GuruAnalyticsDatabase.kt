/*
 * Holds a single Room database of event entities, created by initialize and then read through
 * getInstance or the runInTransaction wrappers. initialize must run before getInstance, which
 * otherwise throws; the transaction wrappers instead return an empty Maybe while no instance
 * exists.
 */
package guru.core.analytics.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import guru.core.analytics.data.db.dao.EventDao
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.db.migrations.MIGRATIONS
import guru.core.analytics.data.db.utils.TransactionResult
import guru.core.analytics.data.db.utils.runInTransactionEx
import io.reactivex.Maybe
import java.lang.ref.SoftReference

@Database(
    entities = [
        EventEntity::class
    ],
    version = 1,
    exportSchema = false
)
@TypeConverters()
internal abstract class GuruAnalyticsDatabase : RoomDatabase() {

    abstract fun eventDao(): EventDao

    companion object {

        /**
         * Volatile so an instance set under the initialize lock is visible to threads calling
         * getInstance or runInTransaction without locking.
         */
        @Volatile
        private var INSTANCE: GuruAnalyticsDatabase? = null


        private lateinit var appContext: SoftReference<Context>

        private const val dbName = "guru_analytics"

        /**
         * Throws if the referenced context has been cleared or appContext was never assigned; read
         * only by newInstance.
         */
        private val context: Context
            get() = appContext.get()!!

        private fun newInstance(): GuruAnalyticsDatabase {
            return Room.databaseBuilder(
                context,
                GuruAnalyticsDatabase::class.java,
                dbName
            )
                .addMigrations(*MIGRATIONS)
                .addCallback(object : RoomDatabase.Callback() {})
                .build()


        }

        fun getInstance(): GuruAnalyticsDatabase {
            return INSTANCE!!
        }

        /**
         * Initialize the database with the specified [context].
         */
        @Synchronized
        fun initialize(context: Context) {
            // Later calls are ignored once an instance exists, including any different context
            // passed in.
            if (INSTANCE == null) {
                appContext = SoftReference(context.applicationContext)
                INSTANCE = newInstance()
            }
        }

        /**
         * Utility function to wrap the transaction in an Rx source.
         * <T> - generic type for the result required after your transactions are
         * complete. Yields an empty source when the database is not initialized.
         */
        fun <T> runInTransaction(
            callback: () -> TransactionResult<T?>?,
            defVal: T?
        ): Maybe<T?> {
            // defVal is passed through to runInTransactionEx unchanged; the overload below omits
            // it.
            val result = INSTANCE?.runInTransactionEx(callback, defVal)
            return result ?: Maybe.empty<T>()
        }

        fun <T> runInTransaction(
            callback: () -> TransactionResult<T?>?
        ): Maybe<T?> {
            val result = INSTANCE?.runInTransactionEx(callback)
            return result ?: Maybe.empty<T>()
        }
    }
}
