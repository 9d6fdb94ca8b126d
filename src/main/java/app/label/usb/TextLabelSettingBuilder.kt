/*
 * Builds a USB label setting from a text string. The text is encoded into bytes that seed a
 * LabelSettingUsbImpl, and the setters write straight into that object's ReportSettings. build
 * reloads the cached fields so the returned setting reflects those edits.
 */
package app.label.usb

import app.label.BleLabel
import app.label.LabelSettingBuilderBase
import app.setting.DeviceSettings
import app.util.file.ByteCodec
import com.quadaria.label.driver.label.Label
import com.quadaria.label.driver.label.LabelSetting
import com.quadaria.label.driver.label.OutOfEffectException
import java.util.UUID

class TextLabelSettingBuilder @Throws(OutOfEffectException::class) constructor(
    label: Label,
    text: String
) : LabelSettingBuilderBase(
    LabelSettingUsbImpl(label as BleLabel, ByteCodec.stringToByte(text)),
    (label as BleLabel).getLabelConfig().getStorageMode()), LabelSetting.BuilderUsb {

    private val bleSetting: DeviceSettings.ReportSettings

    init {
        // This runs after the superclass and LabelSettingUsbImpl are already built from the text,
        // because init follows the super constructor call. It counts UTF-16 characters, not
        // encoded bytes.
        if (text.length > 400) {
            throw OutOfEffectException("text.length > 400")
        }
        bleSetting = requireThSetting() as DeviceSettings.ReportSettings
        setSampleInterval(15)
        setConfigId(UUID.randomUUID())
    }

    override fun build(): LabelSetting {
        (requireLabelSetting() as LabelSettingUsbImpl).loadFromSetting()
        return requireLabelSetting()
    }

    override fun setOneOffLabel(isOneOffLabel: Boolean) {
        bleSetting.setOneOffLabel(isOneOffLabel)
    }

    override fun setReportCFType(type: LabelSetting.ReportTempUnitType) {
        val cfType = when (type) {
            LabelSetting.ReportTempUnitType.CENTIGRADE_ONLY -> DeviceSettings.ReportCfType.REPORT_CENTIGRADE
            LabelSetting.ReportTempUnitType.FAHRENHEIT_ONLY -> DeviceSettings.ReportCfType.REPORT_FAHRENHEIT
            LabelSetting.ReportTempUnitType.CENTIGRADE_FAHRENHEIT_BOTH -> DeviceSettings.ReportCfType.REPORT_CENTIGRADE_FAHRENHEIT_BOTH
        }
        bleSetting.setReportCFType(cfType)
    }

    @Throws(OutOfEffectException::class)
    override fun setReportTimeZone(timeZone: Short) {
        // The range is inclusive: -12 and 12 pass, while 13 throws and leaves the setting
        // unchanged.
        if (timeZone < -12 || timeZone > 12) {
            throw OutOfEffectException("timeZone < -12 || timeZone > 12")
        }
        bleSetting.setReportTimeZone(timeZone)
    }
}
