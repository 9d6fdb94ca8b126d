package app.label

import android.content.Context
import java.io.File
import java.io.IOException

/**
 * Where a label's data files are kept: one folder a label id under the app's files.
 */
object DataFileResolver {
    @Volatile
    private var root: File? = null

    fun init(context: Context) {
        root = File(context.filesDir, "labels")
    }

    /** The folder of this label id, made when missing. */
    @Throws(IOException::class)
    fun labelDirectory(id: String): File {
        val base = root ?: throw IOException("LabelDriver.init has not run: no folder for data files")
        val dir = File(base, id)
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("cannot make $dir")
        return dir
    }

    /** The data file of a setting of this label. */
    @Throws(IOException::class)
    fun resolve(id: String, fileName: String): File = File(labelDirectory(id), fileName)

    /** The data file of one boot record of a setting. */
    fun recordFile(id: String, settingFileName: String, recordFileName: String): File =
        File(labelDirectory(id), recordFileName)

    /** A new, empty data file for a record whose cached data the label has covered. */
    fun newRecordFile(id: String, recordFileName: String): File =
        File(labelDirectory(id), recordFileName).apply { if (exists()) delete() }
}
