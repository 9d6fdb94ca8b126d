/*
 * Builds a label setting bound to a BleLabel, either from raw append bytes or from an existing
 * block. The bytes path creates a new ThermoSetting on a page allocated from the boot region, and
 * the block path copies the block's page index and setting. Both paths link the block back to this
 * object, load the fields, then create FileThValues from the file's final flag. The th setting
 * must be in place before loading.
 */
package app.label2

import app.label.AbstractLabelSetting
import app.label.BleLabel
import app.label.FileThValues
import app.setting.DeviceSettings
import app.setting.PageAllocator
import app.setting.SiRegionBlocks
import app.setting.ThermoSetting

class NfcLabelConfig : AbstractLabelSetting {

    private var bootDelay = 0

    constructor(label: BleLabel, appendBytes: ByteArray) {
        setLabel(label)
        setThSetting(ThermoSetting(appendBytes))
        setBlock(SiRegionBlocks.Block(PageAllocator.allocate(label.settingMemory().bootRegion()), requireThSetting()))
        requireBlock().setLabel(this)
        loadFromSetting()
        setThValues(FileThValues(label, getFile(), requireThSetting().getFileFlags().isFinal()))
    }

    override fun loadFromSetting() {
        super.loadFromSetting()
        // The boot delay is cached here, so getBootDelayTime() reflects the last loadFromSetting()
        // call, not later edits to the setting.
        bootDelay = requireThSetting().getBootDelayTime()
    }


    override fun getBootDelayTime(): Int {
        return bootDelay
    }

    constructor(label: BleLabel, block: SiRegionBlocks.Block) {
        setLabel(label)
        // A new Block is made from the given block's page index and setting, which must be
        // non-null and a SampleSettings for the cast below.
        setBlock(SiRegionBlocks.Block(block.pageIndex, block.setting!!))
        requireBlock().setLabel(this)
        setThSetting(block.setting as DeviceSettings.SampleSettings)
        loadFromSetting()
        setThValues(FileThValues(label, getFile(), requireThSetting().getFileFlags().isFinal()))
    }
}
