package label

import android.content.Context
import app.label.DataFileResolver
import com.quadaria.label.driver.label.Label
import com.quadaria.label.driver.label.LabelManager
import java.util.concurrent.ConcurrentHashMap

/**
 * Provides the driver's one LabelManager: the labels read in this process, kept in memory, whose
 * data files live under the app's files (DataFileResolver).
 */
class LabelManagerProvider private constructor() {
    private val manager: LabelManager = MemoryLabelManager()

    fun get(): LabelManager = manager

    private class MemoryLabelManager : LabelManager {
        private val labels = ConcurrentHashMap<String, Label>()

        override fun initContext(context: Context) {
            DataFileResolver.init(context)
        }

        override fun putLabel(label: Label) {
            labels[label.getId()] = label
        }

        override fun getLabel(id: String, callback: LabelManager.LoadLabelCallback) {
            val label = labels[id]
            if (label == null) callback.onDataNotAvailable() else callback.onLabelLoaded(label)
        }
    }

    companion object {
        val instance: LabelManagerProvider by lazy { LabelManagerProvider() }
    }
}
