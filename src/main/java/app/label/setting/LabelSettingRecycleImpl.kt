package app.label.setting

import app.label.BleLabel
import app.setting.SiRegion.PageIndex
import app.setting.SiRegionBlocks
import app.setting.ThSettingInterface.RecordsHolder
import com.quadaria.label.driver.label.LabelSetting

/**
 * A recyclable BLE label's setting: the label appends a boot record after the setting each time it
 * boots, and each record's samples are read into a file of their own.
 */
class LabelSettingRecycleImpl : LabelSettingBleImpl, LabelSetting.LabelSettingRecycle {
    private lateinit var records: MutableList<LabelSetting.Record>

    constructor(label: BleLabel, appendBytes: ByteArray, @LabelModel settingType: Short, pageIndex: PageIndex) :
        super(label, appendBytes, settingType, pageIndex)

    constructor(label: BleLabel, block: SiRegionBlocks.Block) : super(label, block)

    override fun commit() {
        super.commit()
        val holder = requireThSetting() as? RecordsHolder
        records = holder?.getRecords().orEmpty().map { LabelRecord(it, this) as LabelSetting.Record }.toMutableList()
    }

    override fun getRecords(): MutableList<LabelSetting.Record> = records
}
