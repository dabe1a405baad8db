package guru.core.analytics.data.local

import android.util.LruCache

/**
 * In-memory values in front of every preference file, counted by entries.
 */
internal object PreferenceCache : LruCache<String, Any>(256)
