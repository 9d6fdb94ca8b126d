/*
 * Turns a BleLabel's report setting into a USB label setting. Both constructors set the label,
 * storage mode, ThSetting and a SiRegionBlocks.Block that points back at this object. They then
 * call loadFromSetting and build FileThValues from the setting's final-file flag.
 */
package app.label.usb

import app.label.AbstractLabelSetting
import app.label.BleLabel
import app.label.FileThValues
import app.setting.DeviceSettings
import app.setting.SiRegion
import app.setting.SiRegionBlocks
import app.setting.ThSetting
import com.quadaria.label.driver.label.LabelSetting

/**
 * Keeps copies of the report time zone, unit and one-off flag from a DeviceSettings.ReportSettings. The
 * copies change only when loadFromSetting runs.
 */
class LabelSettingUsbImpl : AbstractLabelSetting, LabelSetting.LabelSettingUsb {

    private var reportTimeZone: Short = 0

    private var oneOffLabel: Boolean = false

    /**
     * Holds this default until loadFromSetting maps the setting's unit; the time zone and one-off
     * flag start at zero and false.
     */
    private var reportCFType: LabelSetting.ReportTempUnitType = LabelSetting.ReportTempUnitType.CENTIGRADE_ONLY

    override fun getReportCFType(): LabelSetting.ReportTempUnitType {
        return reportCFType
    }

    override fun getReportTimeZone(): Short {
        return reportTimeZone
    }

    override fun isOneOffLabel(): Boolean {
        return oneOffLabel
    }

    /**
     * Always zero, whatever the setting holds.
     */
    override fun getBootDelayTime(): Int {
        return 0
    }

    /**
     * The when has no else branch, so a new DeviceSettings.ReportCfType constant fails to compile
     * until it is mapped here.
     */
    private fun toLabelTempUnit(type: DeviceSettings.ReportCfType): LabelSetting.ReportTempUnitType {
        return when (type) {
            DeviceSettings.ReportCfType.REPORT_CENTIGRADE -> LabelSetting.ReportTempUnitType.CENTIGRADE_ONLY
            DeviceSettings.ReportCfType.REPORT_FAHRENHEIT -> LabelSetting.ReportTempUnitType.FAHRENHEIT_ONLY
            DeviceSettings.ReportCfType.REPORT_CENTIGRADE_FAHRENHEIT_BOTH -> LabelSetting.ReportTempUnitType.CENTIGRADE_FAHRENHEIT_BOTH
        }
    }

    constructor(label: BleLabel, appendBytes: ByteArray) {
        setLabel(label)
        setStorageMode(label.getLabelConfig().getStorageMode())
        // The setting is built from the appended bytes with argument 2. It must exist before the
        // next line, because the new block is built from requireThSetting.
        setThSetting(ThSetting(appendBytes, 2))
        setBlock(SiRegionBlocks.Block(SiRegion.pageIndexOf(label.getLabelConfig().getStorageMode()), requireThSetting()))
        requireBlock().setLabel(this)
        loadFromSetting()
        setThValues(FileThValues(label, getFile(), requireThSetting().getFileFlags().isFinal()))
    }

    /**
     * Wraps the same setting in a new Block with the same page index. The block's setting must be
     * non-null and a DeviceSettings.ReportSettings, or this throws.
     */
    constructor(label: BleLabel, block: SiRegionBlocks.Block) {
        setLabel(label)
        setStorageMode(label.getLabelConfig().getStorageMode())
        // The !! throws on a null setting before the ReportSettings cast below runs.
        setBlock(SiRegionBlocks.Block(block.pageIndex, block.setting!!))
        requireBlock().setLabel(this)
        setThSetting(block.setting as DeviceSettings.ReportSettings)
        loadFromSetting()
        setThValues(FileThValues(
            label,
            getFile(),
            requireThSetting().getFileFlags().isFinal()
        ))
    }

    override fun loadFromSetting() {
        super.loadFromSetting()
        // The base load runs first, then the three cached fields are refreshed.
        // TextLabelSettingBuilder.build calls this again so that edits made through its setters
        // appear here.
        val setting = requireThSetting() as DeviceSettings.ReportSettings
        reportTimeZone = setting.getReportTimeZone()
        reportCFType = toLabelTempUnit(setting.getReportCFType())
        oneOffLabel = setting.isOneOffLabel()
    }
}
