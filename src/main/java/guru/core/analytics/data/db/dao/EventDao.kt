/*
 * Room data access for the EventEntity table, which queues analytics events for upload. Each row
 * is either waiting (status 0) or uploading (status 1). The load-and-mark methods read waiting
 * rows, ordered by priority and then time. In the same transaction they flag those rows as
 * uploading under the current EventInfoStore.SESSION, so a later load skips them.
 * deleteExpiredEvents drops rows older than a cutoff and returns rows left uploading by other
 * sessions to waiting. deleteExceedEvents caps the table at the newest rows.
 */
package guru.core.analytics.data.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.store.EventInfoStore

@Dao
abstract class EventDao {

    companion object {
        private const val TAG = "EventDao"
    }

    @Insert
    @Transaction
    abstract fun addEvent(eventEntity: EventEntity)

    @Insert
    @Transaction
    abstract fun addEvents(eventEntities: List<EventEntity>)

    @Query("SELECT COUNT(*) FROM EventEntity")
    abstract fun getEventCount(): LiveData<Long>

    @Query("DELETE FROM EventEntity WHERE at < :timestamp")
    abstract fun deleteEvents(timestamp: Long): Int

    /**
     * Rows left uploading by any session other than the given one are set back to waiting; that
     * session's own rows keep their state. Returns the number of rows changed.
     */
    @Query("UPDATE EventEntity SET status = 0 WHERE status = 1 AND session != :exceptSession")
    abstract fun resetEventStateExceptSession(exceptSession: String): Int

    @Transaction
    open fun loadAndMarkAllUploadEvents(): List<EventEntity> {
        return getAllEvents().apply {
            updateEventUploading(this)
        }
    }

    @Transaction
    open fun loadAndMarkUploadEvents(limit: Int): List<EventEntity> {
        return getEvents(limit).toMutableList().apply {
            updateEventUploading(this)
        }
    }

    // status 0: default
    fun updateEventDefault(events: List<EventEntity>) {
        updateEventState(
            0, EventInfoStore.SESSION, getIds(events)
        )
    }

    // status 1: uploading
    fun updateEventUploading(events: List<EventEntity>) {
        updateEventState(
            1, EventInfoStore.SESSION, getIds(events)
        )
    }

    @Delete
    @Transaction
    abstract fun deleteEvents(eventEntities: List<EventEntity>)

    /**
     * Keeps only the count newest rows by at; with count 100 and 150 stored rows, the 50 oldest
     * are deleted.
     */
    @Query("DELETE FROM EventEntity WHERE id NOT IN (SELECT id FROM EventEntity ORDER BY at DESC LIMIT :count)")
    @Transaction
    abstract fun deleteExceedEvents(count: Int)

    @Query("UPDATE EventEntity SET status = :status, session = :session WHERE id IN (:keys)")
    abstract fun updateEventState(status: Int, session: String, keys: Array<String>)

    @Query("UPDATE EventEntity SET status = :status")
    abstract fun updateEventState(status: Int): Int

    @Query("SELECT * FROM EventEntity WHERE status = 0 ORDER BY priority, at")
    abstract fun getAllEvents(): List<EventEntity>

    @Query("SELECT * FROM EventEntity WHERE status = 0 ORDER BY priority, at LIMIT :limit")
    abstract fun getEvents(limit: Int): List<EventEntity>

    private fun getIds(events: List<EventEntity>): Array<String> {
        val list = mutableListOf<String>()
        events.forEach {
            list.add(it.id)
        }
        return list.toTypedArray()
    }

    /**
     * Runs the age cutoff and the reset of other sessions' uploading rows in one transaction,
     * returning the deleted count first and the reset count second.
     */
    @Transaction
    open fun deleteExpiredEvents(timestamp: Long): Pair<Int, Int> {
        val deleteEvent = deleteEvents(timestamp)
        val resetEvent = resetEventStateExceptSession(EventInfoStore.SESSION)
        return deleteEvent to resetEvent
    }
}
