package com.quadaria.label.driver.label

/** Reads a label's setting and the samples it recorded into the label's data file. */
interface LabelSettingReader {
    fun read(labelSetting: LabelSetting, listener: LabelSettingReadListener)
    fun close()
}

/** Reads a recyclable label's setting and each of its boot records. */
interface LabelSettingRecyclableReader {
    fun read(labelSetting: LabelSetting.LabelSettingRecycle, listener: LabelSettingRecycleReadListener)
    fun close()
}

/** Writes a built setting into the label. */
interface LabelSettingWriter {
    fun write(labelSetting: LabelSetting, listener: LabelSettingWriteListener)
    fun close()
}

/** The writer of recyclable labels, whose setting shares its page with the boot records. */
interface RecycleLabelSettingWriter : LabelSettingWriter

/** Changes a label's state by the Device.MODE_STATUS_* mode given: boot, load status, time sync, read clock. */
interface LabelStatusManager {
    fun change(mode: Int, listener: LabelStatusListener)
    fun close()
}
