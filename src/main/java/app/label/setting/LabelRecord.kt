package app.label.setting

import app.label.FileThValues
import app.setting.DeviceSettings.Record
import com.quadaria.label.driver.label.LabelSetting
import com.quadaria.label.driver.label.ThValues
import java.util.Calendar
import java.util.Date

/**
 * Read-only view of one stored record. Constructing it saves the raw record, then builds values
 * from the record's file.
 */
internal class LabelRecord(
    private val rawRecord: Record,
    private val labelSetting: LabelSettingRecycleImpl
) : LabelSetting.Record {
    private lateinit var thValues: ThValues

    init {
        // Saving runs before the file is handed to FileThValues below.
        rawRecord.saveRecord(labelSetting, null)

        thValues = FileThValues(
            labelSetting.getLabel(),
            rawRecord.file,
            labelSetting.settings().getFileFlags().isFinal()
        )
    }

    fun getRawRecord(): Record {
        return rawRecord
    }

    override fun getBootTime(): Calendar {
        return rawRecord.bootTime
    }

    override fun getLastRecordTime(): Calendar {
        return calculateLastRecordTime(getBootTime())
    }

    override fun getMarkPoints(): IntArray {
        return rawRecord.markPoints
    }

    override fun getSn(): Int {
        return rawRecord.sn
    }

    override fun getThValues(): ThValues {
        return thValues
    }

    /**
     * A record that is no longer valid is reported as covered.
     */
    override fun isCovered(): Boolean {
        return !rawRecord.isValid
    }

    // Boot time plus one sample interval (in minutes) for every stored record after the first
    private fun calculateLastRecordTime(bootTime: Calendar): Calendar {
        return Calendar.getInstance().apply {
            // For example, a 4800-byte file with 4-byte records holds 1200 records, so with a 15
            // minute interval this is boot + 1199 × 15 minutes.
            time = Date(
                bootTime.time.time +
                        ((rawRecord.file?.length()
                            ?: 0L) / ThValues.TEMP_HUMIDITY_STRUCTURE - 1) * labelSetting.getSampleInterval() * 60_000
            )
        }
    }
}
