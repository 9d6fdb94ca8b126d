package app.setting

import app.setting.DeviceSettings.DelayFlags

/**
 * What every setting image gives the page blocks of a label's memory: its store address (the page
 * it lives in, which the setting keeps as its mark count) and its bytes as they go into that page.
 */
interface ThSettingInterface {
    val storeAddress: Int

    fun setMarkCount(markCount: Int)

    fun getStopBytes(): ByteArray

    /**
     * The report setting laid out as ThSetting holds it: its own names for the thresholds and
     * counters, which answer for the DeviceSettings members they stand in for.
     */
    interface SettingAccessor : DeviceSettings.ReportSettings {
        val storageMode: DelayFlags
        val serialCode: String

        fun getSampleInterval(): Short
        fun setOutTime(time: Short)
        fun setInTime(time: Short)
        fun setMinTemp(temp: Short)
        fun setMaxTemp(temp: Short)
        fun setMinHumidity(humidity: Short)

        override fun getSettingLength(): Short = getSampleInterval()
        override fun getLabelText(): String = serialCode
        override fun getReportFlags(): DelayFlags = storageMode
        override fun setReportInterval(short: Short) = setOutTime(short)
        override fun setRecordInterval(short: Short) = setInTime(short)
        override fun setAlarmDelay(short: Short) = setMaxTemp(short)
        override fun setPeriodValue(short: Short) = setMinTemp(short)
        override fun setStopTime(short: Short) = setMinHumidity(short)
    }

    /** A setting that carries the boot records of a recyclable label after its header. */
    interface RecordsHolder {
        fun getRecords(): List<DeviceSettings.Record>
    }
}
