package com.quadaria.label.driver.label

import android.content.Context

/**
 * The labels this process has read, by id, with their settings and data files.
 */
interface LabelManager {

    fun initContext(context: Context)

    /** Keeps the label a device has just read, in place of an earlier read of the same id. */
    fun putLabel(label: Label)

    /** Answers onLabelLoaded with the label read under this id, or onDataNotAvailable. */
    fun getLabel(id: String, callback: LoadLabelCallback)

    interface LoadLabelCallback {
        fun onLabelLoaded(label: Label)
        fun onDataNotAvailable()
    }
}
