package guru.core.analytics.data.db.model

import androidx.annotation.IntDef

/**
 * 0 uploads the event at once; 10 is the default and waits for the next batch.
 */
@IntDef(0, 10)
@Retention(AnnotationRetention.SOURCE)
annotation class EventPriority
