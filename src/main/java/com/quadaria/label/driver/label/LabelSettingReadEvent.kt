package com.quadaria.label.driver.label

open class LabelSettingReadEvent(source: LabelSetting) : DataExchangeEvent(source.label) {
    val labelSetting: LabelSetting = source

    var filePath: String? = source.file?.name
        get() {
            if (field == null) {
                field = labelSetting.file?.absolutePath
            }
            return field
        }

    var data: ByteArray? = null

    init {
        setLabel(source.label)
    }
}
