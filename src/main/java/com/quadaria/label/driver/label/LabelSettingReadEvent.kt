/*
 * Event that carries a read LabelSetting, with its label as the source, an optional file path and
 * raw data.
 */
package com.quadaria.label.driver.label

open class LabelSettingReadEvent(source: LabelSetting) : DataExchangeEvent(source.getLabel()) {
    val labelSetting: LabelSetting = source

    /**
     * The getter fills a null path from getFile on each access until a file appears.
     */
    var filePath: String? = source.getFile()?.absolutePath
        get() {
            if (field == null) {
                field = labelSetting.getFile()?.absolutePath
            }
            return field
        }

    var data: ByteArray? = null

    init {
        setLabel(source.getLabel())
    }
}
