package app.label2

import app.label.AbstractLabelSetting
import app.label.BleLabel
import app.label.FileThValues
import app.setting.DeviceSettings
import app.setting.PageAllocator
import app.setting.SiRegionBlocks
import app.setting.ThermoSetting

/**
 * Built either from new append bytes on a freshly allocated page, or by copying an existing
 * block's page index and setting.
 */
class NfcLabelConfig : AbstractLabelSetting {

    private var bootDelay = 0

    constructor(label: BleLabel, appendBytes: ByteArray) {
        this.label = label
        this.converter = label.getDeviceInfo().getBootRegion()
        this.setting = ThermoSetting(appendBytes)
        block = SiRegionBlocks.Block(PageAllocator.allocate(label.getDeviceInfo().getBootRegion()),setting)
        block.init(this)
        loadFromSetting()
        this.thValues = FileThValues(label,file, setting.getFileFlags().isTempOnly())
    }

    override fun loadFromSetting() {
        super.loadFromSetting()
        bootDelay = setting.getBootDelayTime()
    }


    /**
     * Returns the value cached by the last loadFromSetting(), not a live read of setting.
     */
    override fun getBootDelayTime(): Int {
        return bootDelay
    }

    constructor(label: BleLabel, block: SiRegionBlocks.Block) {
        this.label = label
        this.converter = label.getDeviceInfo().getBootRegion()
        // The block's setting must be non-null, or !! throws, and it must be a SampleSettings, or
        // the later cast throws.
        this.block = SiRegionBlocks.Block(block.getPageIndex(), block.getSetting()!!)
        this.block.init(this)
        this.setting = block.getSetting() as DeviceSettings.SampleSettings
        loadFromSetting()
        this.thValues = FileThValues(label,file, setting.getFileFlags().isTempOnly())
    }
}
