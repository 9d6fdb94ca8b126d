/*
 * Helpers for null checks, creating directories and files under a parent, reading and writing
 * whole byte arrays, and deleting recursively. The create helpers return the File even when
 * creation did not happen.
 */
package app.util.file

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

object FileUtils {

    fun isNull(value: Any?): Boolean = value == null

    fun isNotNull(value: Any?): Boolean = value != null

    fun createDirectory(parent: File, dirName: String): File {
        // mkdir makes only the last level, so if the parent is missing no directory is created,
        // yet the File is still returned.
        val targetFile = File(parent.path + "/" + dirName)
        if (!targetFile.exists()) {
            targetFile.mkdir()
        }
        return targetFile
    }

    fun createFile(parent: File, fileName: String): File {
        val targetFile = File(parent.path + "/" + fileName)
        if (!targetFile.exists()) {
            targetFile.createNewFile()
        }
        return targetFile
    }

    @Throws(IOException::class)
    fun readAllBytes(file: File?): ByteArray {
        var fis: FileInputStream? = null
        try {
            fis = FileInputStream(file)
            val all = fis.readBytes()
            fis.close()
            return all
        } catch (e: IOException) {
            // The new IOException carries no message or cause from the original.
            throw IOException()
        } finally {
            if (isNotNull(fis)) {
                fis!!.close()
            }
        }
    }

    fun writeBytes(file: File, data: ByteArray?, append: Boolean): Boolean {
        // Null data returns false without touching the file. An IOException is printed and also
        // returns false, so callers see only the boolean.
        if (data == null) return false
        var fos: FileOutputStream? = null
        try {
            if (!file.exists()) file.createNewFile()
            if (!file.exists()) Logger.log("文件不存在")
            fos = FileOutputStream(file, append)
            fos.write(data)
            fos.flush()
            fos.close()
            return true
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        } finally {
            if (isNotNull(fos)) {
                try {
                    fos!!.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Children are deleted before their directory because File.delete removes only empty
     * directories. listFiles returns null for plain files, which ends the recursion. Failed
     * deletes are ignored.
     */
    fun deleteRecursively(file: File) {
        val files = file.listFiles()
        if (files != null) {
            for (f in files) {
                deleteRecursively(f)
            }
        }
        file.delete()
    }

    fun deleteFile(file: File): Boolean {
        return if (!isNull(file) && file.exists() && !file.isDirectory) file.delete() else false
    }

}
