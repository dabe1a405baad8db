/*
 * Base class for typed preference stores, each backed by one private SharedPreferences file per
 * name. Subclasses declare properties through bind, which creates PreferenceFieldDelegate
 * instances, while get, set and removeValue work directly by key. Both paths share the
 * process-wide CACHE, keyed only by the key string, so the same key in two holders shares one
 * cache entry. All disk writes go through the single EXECUTOR.
 */
package guru.core.analytics.data.local

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.util.LruCache
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import timber.log.Timber

abstract class PreferenceHolder(val context: Context, val name: String) {
    companion object {
        @JvmStatic
        val CACHE: LruCache<String, Any> = PreferenceCache
        /**
         * With zero core threads and an unbounded queue, the pool still starts one worker and
         * never more. Queued writes therefore run one at a time in submission order, and the
         * thread exits after 60 idle seconds.
         */
        @JvmStatic
        val EXECUTOR =
            ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, LinkedBlockingQueue())
        @JvmStatic
        val SCHEDULER = Schedulers.from(EXECUTOR)
    }

    val preferences = context.getSharedPreferences(
        name,
        Context.MODE_PRIVATE
    )

    val sharedPreferences: Single<SharedPreferences>
        get() = Single.just(preferences)

    val sharedPreferencesDirectly: SharedPreferences
        get() = preferences

    inline fun <reified T : Any> get(key: String, value: T? = null): T? {
        return try {
            // A cached entry is returned only if it is a T. Otherwise the file is read with value
            // as the fallback, and any throwable yields value.
            CACHE.get(key)?.takeIf { T::class.isInstance(it) } as? T?
                ?: preferences.getFromPreference(
                    T::class, value, key
                )
        } catch (_: Throwable) {
            value
        }
    }


    protected inline fun <reified T : Any> bind(
        key: String,
        defaultValue: T
    ): ReadWriteProperty<PreferenceHolder, T?> =
        bind(T::class, key) { defaultValue }

    protected inline fun <reified T : Any> bind(
        key: String,
        noinline default: () -> T
    ): ReadWriteProperty<PreferenceHolder, T?> = bind(T::class, key, default)

    protected fun <T : Any> bind(
        clazz: KClass<T>, key: String, default: () -> T
    ): ReadWriteProperty<PreferenceHolder, T?> = PreferenceFieldDelegate(clazz, key, default)

    fun removeValue(key: String) {
        CACHE.remove(key)
        sharedPreferences.subscribeOn(SCHEDULER)
            .subscribe({ sharedPreferences ->
                sharedPreferences.edit().remove(key).commit()
            }) { e -> Timber.e(e, "removeValue error!") }
    }

    inline fun <reified T : Any> set(key: String, value: T?) {
        // The cache changes immediately, while the editor's apply runs later on SCHEDULER. A null
        // value is routed to removeValue instead.
        if (value != null) CACHE.put(key, value) else CACHE.remove(key)
        sharedPreferences.subscribeOn(SCHEDULER)
            .subscribe({ sharedPreferences ->
                if (value == null) removeValue(key)
                else sharedPreferences.edit().also {
                    it.putValue(T::class, value, key)
                }.apply()
            }) { e ->
                e.printStackTrace()
                Log.d("Preference", "====> jdoe saveNewValue error!", e)
            }
    }
}
