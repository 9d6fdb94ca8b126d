package app.label

import java.io.File
import java.io.IOException

/**
 * Loads the external temperature and humidity data file of a label, kept beside its data files.
 */
class TmRhFileLoader private constructor() {

    @Throws(IOException::class)
    fun load(id: String, fileName: String): File {
        val file = DataFileResolver.resolve(id, fileName)
        if (!file.exists()) throw IOException("no external data file $file")
        return file
    }

    companion object {
        private val INSTANCE = TmRhFileLoader()

        fun instance(): TmRhFileLoader = INSTANCE
    }
}
