package guru.core.analytics.data.db.migrations

import androidx.room.migration.Migration

/**
 * The database is at version 1, so there is nothing to migrate yet.
 */
internal val MIGRATIONS: Array<Migration> = arrayOf()
