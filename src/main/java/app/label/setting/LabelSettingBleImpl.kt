package app.label.setting

import app.label.AbstractLabelSetting
import app.label.BleLabel
import app.label.FileThValues
import app.setting.DeviceSettings
import app.setting.SiRegion.PageIndex
import app.setting.SiRegionBlocks
import app.setting.ThSetting
import com.quadaria.label.driver.label.LabelSetting

/**
 * A BLE label's setting: the setting image of one page of the label's memory, read as a LabelSetting.
 * A builder makes a new one on the page the allocator gives and commits it before it is written; a
 * device makes one from a page it has read.
 */
open class LabelSettingBleImpl : AbstractLabelSetting, LabelSetting.LabelSettingBle {

    /** A new setting of the given layout, holding the text bytes, for the given page. */
    constructor(label: BleLabel, appendBytes: ByteArray, @LabelModel settingType: Short, pageIndex: PageIndex) {
        setLabel(label)
        setThSetting(ThSetting(appendBytes, settingType))
        requireThSetting().setMarkCount(pageIndex.storeAddress)
        attach(SiRegionBlocks.Block(pageIndex, requireThSetting()))
    }

    /** The setting a device read from the block's page. */
    constructor(label: BleLabel, block: SiRegionBlocks.Block) {
        setLabel(label)
        setThSetting(block.setting!! as DeviceSettings)
        attach(block)
    }

    private fun attach(block: SiRegionBlocks.Block) {
        setBlock(block)
        block.setLabel(this)
        commit()
    }

    /** The setting image this label setting reads and its builder writes. */
    fun settings(): DeviceSettings = requireThSetting()

    /** Takes in what the builder set, so the getters give it back. */
    open fun commit() {
        loadFromSetting()
        setThValues(FileThValues(requireLabel(), getFile(), requireThSetting().getFileFlags().isFinal()))
    }

    private fun report(): DeviceSettings.ReportSettings = requireThSetting() as DeviceSettings.ReportSettings

    override fun getBootDelayTime(): Int = requireThSetting().getBootDelayTime()

    override fun getReportTimeZone(): Short = report().getReportTimeZone()

    override fun isCentigrade(): Boolean = report().getReportCFType() != DeviceSettings.ReportCfType.REPORT_FAHRENHEIT

    override fun getReportCFType(): LabelSetting.ReportTempUnitType = when (report().getReportCFType()) {
        DeviceSettings.ReportCfType.REPORT_CENTIGRADE -> LabelSetting.ReportTempUnitType.CENTIGRADE_ONLY
        DeviceSettings.ReportCfType.REPORT_FAHRENHEIT -> LabelSetting.ReportTempUnitType.FAHRENHEIT_ONLY
        DeviceSettings.ReportCfType.REPORT_CENTIGRADE_FAHRENHEIT_BOTH -> LabelSetting.ReportTempUnitType.CENTIGRADE_FAHRENHEIT_BOTH
    }

    override fun isKeepOn(): Boolean = report().getReportFlags().isEnabled()

    override fun isOneOffLabel(): Boolean = report().isOneOffLabel()
}
