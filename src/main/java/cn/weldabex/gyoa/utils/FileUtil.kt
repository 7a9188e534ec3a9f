/*
 * Resolves app folders on external storage, creating them on access, and classifies files by name
 * extension. homeDirectory is a "gyoa" folder at the storage root, and documentDirectory and
 * mediaDirectory are built from it, so every access to them also runs forceMkdir on the home
 * folder first. The is* checks reject null and directories, then match the name's suffix
 * case-sensitively. deleteFile removes a tree depth-first, and close discards any failure.
 */
package cn.weldabex.gyoa.utils

import android.os.Environment

import java.io.Closeable
import java.io.File
import java.io.IOException

import org.apache.commons.io.FileUtils

object FileUtil {
    /**
     * Recomputed on every read; forceMkdir throws IOException when the path exists as a plain file
     * or cannot be created.
     */
    val homeDirectory: File
        @Throws(IOException::class)
        get() {
            val home = File(Environment.getExternalStorageDirectory(), "gyoa")
            FileUtils.forceMkdir(home)
            return home
        }
    val documentDirectory: File
        @Throws(IOException::class)
        get() {
            val document = File(homeDirectory, "document")
            FileUtils.forceMkdir(document)
            return document
        }
    val mediaDirectory: File
        get() {
            val media = File(homeDirectory, "media")
            FileUtils.forceMkdir(media)
            return media
        }

    /**
     * A null argument does nothing; any exception from close is printed and not rethrown.
     */
    fun close(closeable: Closeable?) {
        if (closeable != null) {
            try {
                closeable.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun isValidFile(file: File?): Boolean {
        // Matching is case-sensitive and needs at least one character before the dot:
        // "report.docx" matches, "PHOTO.JPG" and ".txt" do not, and audio names such as "a.mp3"
        // are rejected here even though isAudio accepts them.
        return file != null && !file.isDirectory && "^.+\\.(((xlsx?)|(docx?)|(pptx?))|((jpe?g)|(png)|(gif))|((mp4)|(wmv)|(avi))|(txt)|((rar)|(zip)))$".toRegex().containsMatchIn(file.name)
    }

    fun isImage(file: File?): Boolean {
        return file != null && !file.isDirectory && "^.+\\.((jpe?g)|(png)|(gif))$".toRegex().containsMatchIn(file.name)
    }

    fun isVideo(file: File?): Boolean {
        return file != null && !file.isDirectory && "^.+\\.((mp4)|(wmv)|(avi))$".toRegex().containsMatchIn(file.name)
    }

    fun isAudio(file: File?): Boolean {
        return file != null && !file.isDirectory && "^.+\\.((amr)|(mp3)|(aac)|(ogg))$".toRegex().containsMatchIn(file.name)
    }

    fun isExcel(file: File?): Boolean {
        return file != null && !file.isDirectory && "^.+\\.xlsx?$".toRegex().containsMatchIn(file.name)
    }

    fun isWord(file: File?): Boolean {
        return file != null && !file.isDirectory && "^.+\\.docx?$".toRegex().containsMatchIn(file.name)
    }

    fun isPowerPoint(file: File?): Boolean {
        return file != null && !file.isDirectory && "^.+\\.pptx?$".toRegex().containsMatchIn(file.name)
    }

    fun isText(file: File?): Boolean {
        return file != null && !file.isDirectory && "^.+\\.txt$".toRegex().containsMatchIn(file.name)
    }

    fun isRarOrZip(file: File?): Boolean {
        return file != null && !file.isDirectory && "^.+\\.((rar)|(zip))$".toRegex().containsMatchIn(file.name)
    }

    fun deleteFile(file: File?) {
        if (file == null) {
            return
        }
        if (file.isDirectory) {
            // listFiles returns null on an I/O error, treated as empty; children go first because
            // a directory that still has entries cannot be deleted, and failed deletes are
            // ignored.
            for (item in file.listFiles() ?: emptyArray()) {
                deleteFile(item)
            }
            file.delete()
        } else {
            file.delete()
        }
    }
}
