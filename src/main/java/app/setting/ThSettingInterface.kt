package app.setting

/**
 * What every setting image gives the page blocks of a label's memory: its store address (the page
 * it lives in, which the setting keeps as its mark count) and its bytes as they go into that page.
 */
interface ThSettingInterface {
    val storeAddress: Int

    fun setMarkCount(markCount: Int)

    fun getStopBytes(): ByteArray

    /** A setting that carries the boot records of a recyclable label after its header. */
    interface RecordsHolder {
        fun getRecords(): List<DeviceSettings.Record>
    }
}
