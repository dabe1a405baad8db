/*
 * Exception with a message and optional cause, signalled when a database transaction fails.
 */
package guru.core.analytics.data.db.utils

class DatabaseException(message: String, cause: Throwable? = null) : Exception(message, cause)
