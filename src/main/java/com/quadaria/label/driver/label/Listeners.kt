/*
 * Callbacks through which a device reports labels coming and going, setting reads and writes, and
 * status changes. CommandDevice does the work on its worker thread and calls these listeners on
 * the main thread via post.
 */
package com.quadaria.label.driver.label

/**
 * In attach, onLabelAttached is followed by onLabelChanged when the label has a setting, or by
 * onLabelNotApplicable when it has none. A failed read gives onLabelException with a null label.
 */
interface LabelListener {
    fun onLabelAttached(labelEvent: LabelEvent)
    fun onLabelChanged(labelEvent: LabelEvent)
    fun onLabelNotApplicable(labelEvent: LabelEvent)
    fun onLabelUnattached(labelEvent: LabelEvent)
    fun onLabelException(labelEvent: LabelEvent)
}

interface LabelSettingReadListener {
    fun onReadStart(event: LabelSettingReadEvent)
    fun onReadProgress(event: LabelSettingReadEvent)
    fun onReadFinish(event: LabelSettingReadEvent)
    fun onReadPause(event: LabelSettingReadEvent)
    fun onReadResume(event: LabelSettingReadEvent)
    fun onReadCancel(event: LabelSettingReadEvent)
}

/**
 * onReadRecordFinish fires once per record that has a raw record. The single onReadFinish or
 * onReadCancel comes after all of them.
 */
interface LabelSettingRecycleReadListener {
    fun onReadStart(event: LabelSettingRecycleReadEvent)
    fun onReadProgress(event: LabelSettingRecycleReadEvent)
    fun onReadFinish(event: LabelSettingRecycleReadEvent)
    fun onReadPause(event: LabelSettingRecycleReadEvent)
    fun onReadResume(event: LabelSettingRecycleReadEvent)
    fun onReadCancel(event: LabelSettingRecycleReadEvent)
    fun onReadRecordFinish(event: LabelSettingRecycleReadEvent)
}

interface LabelSettingWriteListener {
    fun onWriteStart(event: LabelSettingWriteEvent)
    fun onWriteProgress(event: LabelSettingWriteEvent)
    fun onWriteFinish(event: LabelSettingWriteEvent)
    fun onWritePause(event: LabelSettingWriteEvent)
    fun onWriteResume(event: LabelSettingWriteEvent)
    /**
     * Comes when the write command fails. The label then keeps its earlier setting.
     */
    fun onWriteFailed(event: LabelSettingWriteEvent)
}

interface LabelStatusListener {
    fun onTimeSync(event: LabelStatusEvent)
    /**
     * The event's clock is null, and isSucceed false, when the clock command failed.
     */
    fun onTimeClockLoaded(event: DeviceClockEvent)
    fun onLoadedStatus(event: LabelStatusEvent)
    /**
     * Also answers a change with an unknown mode, as a failure.
     */
    fun onBooted(event: LabelStatusEvent)
}
