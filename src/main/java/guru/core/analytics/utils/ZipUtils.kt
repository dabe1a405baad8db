/*
 * Packs a directory tree, or a single file, into one zip archive. It reports any exception to
 * EventHandler as ERROR_ZIP and then returns false.
 */
package guru.core.analytics.utils

import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * @suppress
 */
internal object ZipUtils {
    /**
     * Writes the files under targetPath into the zip at outputFilePath, named relative to
     * targetPath; false when nothing could be written.
     */
    fun zip(targetPath: String, outputFilePath: String): Boolean {
        val target = File(targetPath)
        // A missing target returns false before the output file is created.
        if (!target.exists()) return false
        return try {
            ZipOutputStream(FileOutputStream(outputFilePath)).use { out ->
                target.walkTopDown().filter { it.isFile }.forEach { file ->
                    out.putNextEntry(ZipEntry(file.relativeTo(target).path.ifEmpty { file.name }))
                    file.inputStream().use { it.copyTo(out) }
                    out.closeEntry()
                }
            }
            // True even when the directory held no files, which gives an empty archive.
            true
        } catch (e: Exception) {
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_ZIP, e.message)
            false
        }
    }
}
