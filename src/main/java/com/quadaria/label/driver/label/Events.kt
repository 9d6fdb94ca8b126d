package com.quadaria.label.driver.label

import java.util.Calendar
import java.util.EventObject

/** An exchange of data with a label. */
open class DataExchangeEvent(source: Any) : EventObject(source) {
    private var label: Label? = null

    fun getLabel(): Label? = label

    fun setLabel(label: Label?) {
        this.label = label
    }
}

/** A label came, changed or went on a device. */
class LabelEvent(device: Device, private val newLabel: Label?) : EventObject(device) {
    fun getNewLabel(): Label? = newLabel
}

class LabelSettingRecycleReadEvent(source: LabelSetting.LabelSettingRecycle) : LabelSettingReadEvent(source)

class LabelSettingWriteEvent(source: LabelSetting) : DataExchangeEvent(source.getLabel()) {
    /** Bytes written so far, and in all. */
    var written: Int = 0
    var total: Int = 0

    init {
        setLabel(source.getLabel())
    }
}

/** The result of a status change: boot, status load or time sync. */
class LabelStatusEvent(label: Label, private val succeed: Boolean) : DataExchangeEvent(label) {
    /** The label's state and battery voltage, when the status was loaded. */
    var status: Label.Status? = null
    var power: Float = 0f

    /** What the label's sensor read live, when the status was loaded. */
    var reading: app.protocol.Sensor.Reading? = null

    init {
        setLabel(label)
    }

    fun isSucceed(): Boolean = succeed
}

/** The time the label's own clock shows. */
class DeviceClockEvent(source: Any, val clock: Calendar?) : EventObject(source) {
    fun isSucceed(): Boolean = clock != null
}
