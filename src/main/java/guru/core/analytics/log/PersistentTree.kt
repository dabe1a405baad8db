/*
 * Timber tree that writes log calls to rotating files through java.util.logging. A call whose
 * priority equals PRIORITY_EVENT goes to the event logger, which writes event.dat. Every other
 * call goes to the main logger, which writes main.log at a level mapped from the Android priority.
 * Both loggers and the logs directory they share are built lazily, so nothing touches storage
 * until the first log call. zipLogs packs that directory into a sibling zip file.
 */
package guru.core.analytics.log

import android.content.Context
import android.os.Environment
import android.util.Log
import guru.core.analytics.utils.ZipUtils
import java.io.File
import java.util.logging.FileHandler
import java.util.logging.Level
import java.util.logging.Logger
import timber.log.Timber

internal class PersistentTree(context: Context, private val debug: Boolean = false) : Timber.Tree() {

  // Level that routes entries to the event log instead of the main log
  private val eventLevel = object : Level("EVENT", PRIORITY_EVENT) {}

  companion object {
    private const val LOGGER_NAME_MAIN = "main"
    /**
     * Size limit per file before rotation: 10,485,760 bytes (10 MiB).
     */
    private const val FILE_SIZE_IN_BYTE = 1024 * 1024 * 10
    private const val LOG_FILE_NAME_MAIN = "main.log"
    private const val FILE_COUNT_DAILY = 7

    private const val LOGGER_NAME_EVENT = "event"
    private const val LOG_FILE_NAME_EVENT = "event.dat"
    private const val FILE_COUNT_EVENT = 5

    private const val LOGS_DIRECTORY = "guru_analytics/logs"

    const val PRIORITY_EVENT = 10000
  }

  /**
   * External app storage is used only when it is mounted and not removable. mkdirs creates the
   * nested guru_analytics/logs path if it is missing.
   */
  private val resolvedLogsDirectory by lazy {
    val logDir =
      if (
        Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() &&
          !Environment.isExternalStorageRemovable()
      ) {
        // /sdcard/Android/data/com.your.package/files/guru_analytics/logs
        context.getExternalFilesDir(null)
      } else {
        // /data/data/com.your.package/files/guru_analytics/logs
        context.filesDir
      }
    File(logDir, LOGS_DIRECTORY).apply { mkdirs() }
  }

  private val mainLogger: Logger by lazy {
    Logger.getLogger(LOGGER_NAME_MAIN).also {
      // If the FileHandler cannot be created, the exception is swallowed and the logger is
      // returned with no file handler. In that case useParentHandlers is also left unchanged.
      runCatching {
          FileHandler(
            "${resolvedLogsDirectory.path}/${LOG_FILE_NAME_MAIN}",
            FILE_SIZE_IN_BYTE,
            FILE_COUNT_DAILY,
            true
          )
        }
        .getOrNull()
        ?.apply {
          formatter = MainFormatter()
          // When debug is false, records are not passed on to parent handlers such as the console,
          // so they reach only the file.
          it.useParentHandlers = debug
          it.addHandler(this)
        }
    }
  }

  private val eventLogger: Logger by lazy {
    Logger.getLogger(LOGGER_NAME_EVENT).also {
      runCatching {
          FileHandler(
            "${resolvedLogsDirectory.path}/${LOG_FILE_NAME_EVENT}",
            FILE_SIZE_IN_BYTE,
            FILE_COUNT_EVENT,
            true
          )
        }
        .getOrNull()
        ?.apply {
          formatter = EventFormatter()
          it.useParentHandlers = debug
          it.addHandler(this)
        }
    }
  }

  /**
   * The event check runs first. This matters because PRIORITY_EVENT (10000) is also above
   * Log.ERROR and would otherwise be logged as SEVERE.
   */
  override fun log(priority: Int, tag: String?, message: String, t: Throwable?) =
    if (priority == eventLevel.intValue()) {
      eventLogger.log(eventLevel, message)
    } else {
      val level =
        when {
          // Android priorities map as WARN to WARNING, ERROR and ASSERT to SEVERE, and VERBOSE,
          // DEBUG and INFO to INFO.
          priority == Log.WARN -> Level.WARNING
          priority >= Log.ERROR -> Level.SEVERE
          else -> Level.INFO
        }
      val tagPrefix = if (tag != null) "[$tag] " else ""
      // Only main-log entries get the tag prefix and a trimmed message. Event messages are written
      // exactly as given.
      mainLogger.log(level, "$tagPrefix${message.trim()}")
    }

  fun zipLogs(): File? {
    if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
      Timber.w("SD card not mounted.")
      return null
    }

    // For a directory such as …/guru_analytics/logs, the archive is …/guru_analytics/logs.zip.
    // takeIf returns null when ZipUtils.zip reports failure.
    return File("${resolvedLogsDirectory.path}.zip")
      .apply { deleteOnExit() }
      .takeIf {
        ZipUtils.zip(
          targetPath = resolvedLogsDirectory.absolutePath,
          outputFilePath = it.absolutePath
        )
      }
  }
}
