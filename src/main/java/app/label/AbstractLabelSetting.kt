/*
 * Holds a label's recording setting as plain fields, filled from a DeviceSettings object and
 * served through the LabelSetting getters. A subclass calls setLabel and setThSetting first, then
 * loadFromSetting. setLabel also captures the label's boot region. loadFromSetting copies counts
 * and times, converts the raw temperature and humidity limits with the boot-region parameters, and
 * maps the device flag objects onto LabelSetting enums. Most getters read lateinit fields, so
 * calling them before loadFromSetting or the matching setter throws
 * UninitializedPropertyAccessException. The data file is found by label id, with a fallback to the
 * CID, cached in getFile, and used to work out the time of the last record.
 */
package app.label

import app.setting.BootRegion
import app.setting.DeviceSettings
import app.setting.SiRegionBlocks
import app.util.file.BcdCodec
import app.util.file.ByteCodec
import app.util.file.TempConverter
import com.quadaria.label.driver.label.FirmwareInfo
import com.quadaria.label.driver.label.Label
import com.quadaria.label.driver.label.LabelSetting
import com.quadaria.label.driver.label.ThValues
import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.Date
import java.util.UUID

abstract class AbstractLabelSetting : LabelSetting {

    /**
     * Set only through setLabel, which also refreshes bootRegion from this same label's setting
     * memory.
     */
    private lateinit var label: BleLabel
    private lateinit var thSetting: DeviceSettings
    private lateinit var bootRegion: BootRegion
    private lateinit var configId: UUID
    private lateinit var appendBytes: ByteArray
    private lateinit var bootMode: LabelSetting.BootMode
    private lateinit var bootTime: Calendar
    private lateinit var block: SiRegionBlocks.Block
    private lateinit var createdTime: Calendar
    private lateinit var settingTime: Calendar
    private lateinit var reportLanguage: LabelSetting.ReportLanguage
    private lateinit var sensorType: FirmwareInfo.SensorType
    private lateinit var thValues: ThValues
    private lateinit var thAttribute: LabelSetting.THAttribute
    private lateinit var stopMode: LabelSetting.StopMode
    private lateinit var warningType: LabelSetting.WarningType
    /**
     * The only nullable reference field, because the settings may carry no nickname; every other
     * reference field is lateinit and throws if read before it is assigned.
     */
    private var labelNickname: String? = null
    private lateinit var text: String

    /**
     * Minutes: computeBootTime multiplies it by 60000 to get milliseconds.
     */
    private var delayTime: Int = 0
    /**
     * Minutes between samples; computeLastRecordTime scales the record count by this value times
     * 60000.
     */
    private var sampleInterval: Short = 0
    private var ready: Boolean = false
    private var warningDelay: Short = 0
    /**
     * Limits in converted units, computed in loadFromSetting from the raw setting values and the
     * boot-region parameters.
     */
    private var maxTemp: Float = 0f
    private var minTemp: Float = 0f
    private var maxHumidity: Float = 0f
    private var minHumidity: Float = 0f
    private var allOutTime: Short = 0
    private var allowOverTTime: Short = 0
    private var allowUnderTTime: Short = 0
    private var allowOverHTime: Short = 0
    private var allowUnderHTime: Short = 0

    fun requireStopMode(): LabelSetting.StopMode {
        return stopMode
    }

    /**
     * Cache for resolveFile. It stays null until the first lookup, and it also stays null when
     * both lookups fail, in which case getFile tries again on every call.
     */
    private var file: File? = null

    fun requireBlock(): SiRegionBlocks.Block {
        return block
    }

    fun setBlock(block: SiRegionBlocks.Block) {
        this.block = block
    }

    protected fun requireBootRegion(): BootRegion {
        return bootRegion
    }

    protected fun setBootRegion(bootRegion: BootRegion) {
        this.bootRegion = bootRegion
    }

    fun requireThSetting(): DeviceSettings {
        return thSetting
    }

    fun setThSetting(thSetting: DeviceSettings) {
        this.thSetting = thSetting
    }

    fun requireThAttribute(): LabelSetting.THAttribute {
        return thAttribute
    }

    protected fun requireLabel(): BleLabel {
        return label
    }

    /**
     * Must run before loadFromSetting, because the limit conversions read bootRegion, which is
     * taken here from the label; a later setBootRegion call replaces it.
     */
    protected fun setLabel(label: BleLabel) {
        this.label = label
        this.bootRegion = label.settingMemory().bootRegion()
    }

    /** The storage mode of the label this setting was made for. */
    fun setStorageMode(storageMode: Byte) {
        this.storageMode = storageMode
    }

    private var storageMode: Byte = 0

    protected fun requireThValues(): ThValues {
        return thValues
    }

    protected fun setThValues(thValues: ThValues) {
        this.thValues = thValues
    }

    fun requireSettingTime(): Calendar {
        return settingTime
    }

    fun setSettingTime(settingTime: Calendar) {
        this.settingTime = settingTime
    }

    fun requireAppendBytes(): ByteArray {
        return appendBytes
    }

    fun setAppendBytes(appendBytes: ByteArray) {
        this.appendBytes = appendBytes
    }

    fun requireText(): String {
        return text
    }

    fun setText(text: String) {
        this.text = text
    }

    fun requireBootTime(): Calendar {
        return bootTime
    }

    /**
     * Returns a new Calendar on each call, so callers never share the one held by thSetting.
     */
    protected fun computeBootTime(): Calendar {
        val calendar: Calendar = Calendar.getInstance()
        val info: FirmwareInfo? = requireLabel().getFirmwareInfo()
        val stcFirmwareVersion: String? = info?.getStcFirmwareVersion()
        var hasDelayFeature = false
        // Drops the first character and parses the rest. A missing firmware info or version gives
        // 0, so the delay is not added. A remainder that is not a number makes toFloat throw
        // NumberFormatException.
        val firmwareVersion: Float = stcFirmwareVersion?.substring(1)?.toFloat() ?: 0.0f
        // Firmware 4.0 and newer starts recording only after the configured delay
        if (firmwareVersion >= 4.0f) {
            hasDelayFeature = true
        }
        // Labels with a legacy clock keep the stored boot time even on new firmware.
        val legacyClock: Boolean = requireLabel().hasLegacyClock()
        if (hasDelayFeature && !legacyClock) {
            // For example, with delayTime 30, a stored boot time of 08:00 becomes 08:30.
            calendar.time = Date(requireThSetting().getBootTime().time.time + delayTime.toLong() * 60000)
        } else {
            calendar.time = requireThSetting().getBootTime().time
        }
        return calendar
    }

    private fun fetchConfigId(): UUID {
        return requireThSetting().getConfigId()
    }

    private fun fetchNickname(): String? {
        return requireThSetting().getLabelNickname()
    }

    /**
     * Order matters here. delayTime is assigned before computeBootTime reads it. bootTime and
     * sampleInterval set here are what computeLastRecordTime later relies on. The limit
     * conversions need the bootRegion that setLabel set.
     */
    open fun loadFromSetting() {
        createdTime = requireThSetting().getSettingTime()
        // Resolved eagerly here; getFile only resolves again while this stays null.
        file = resolveFile()
        allowOverHTime = requireThSetting().getAllowOverHTime()
        allowOverTTime = requireThSetting().getAllowOverTTime()
        allowUnderHTime = requireThSetting().getAllowUnderHTime()
        allowUnderTTime = requireThSetting().getAllowUnderTTime()
        // text and appendBytes both come from the same appended bytes, one decoded and one kept
        // raw.
        setText(ByteCodec.toText(requireThSetting().getAppendBytes()))
        setAppendBytes(requireThSetting().getAppendBytes())
        sampleInterval = requireThSetting().getSampleInterval()
        // createdTime holds the Calendar exactly as returned, while settingTime gets a fresh
        // Calendar carrying the same instant.
        val newDate: Calendar = Calendar.getInstance()
        newDate.time = requireThSetting().getSettingTime().time
        setSettingTime(newDate)
        ready = requireThSetting().isReady()
        delayTime = requireThSetting().getDelayTime()
        setBootTime(computeBootTime())
        maxTemp = computeMaxTemp()
        minTemp = computeMinTemp()
        maxHumidity = computeMaxHumidity()
        minHumidity = computeMinHumidity()
        allOutTime = fetchAllOutTime()
        setThAttribute(fetchThAttribute())
        setBootMode(fetchBootMode())
        setStopMode(fetchStopMode())
        setWarningType(fetchWarningType())
        warningDelay = fetchWarningDelay()
        setReportLanguage(fetchReportLanguage())
        labelNickname = fetchNickname()
        setConfigId(fetchConfigId())
        setSensorType(fetchSensorType())
    }

    /**
     * Looks the data file up under the label id first. If that throws IOException, it tries again
     * under the label's CID, converted from BCD to a string. It returns null when both lookups
     * throw.
     */
    protected open fun resolveFile(): File? {
        val fileName = requireThSetting().getDataFileName()
        try {
            return DataFileResolver.resolve(
                getLabel().getId(),
                fileName
            )
        } catch (e: IOException) {
            e.printStackTrace()
            // Fall back to the directory named after the label's CID
            try {
                return DataFileResolver.resolve(
                    BcdCodec.bcdToStr(getLabel().getCid().toBytes(), 0),
                    fileName
                )
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
            return null
        }
    }

    /**
     * Not cached: each call loads the file again through TmRhFileLoader, using the label id and
     * the external file name. An IOException yields null.
     */
    fun loadExternalFile(): File? {
        return try {
            val instance = TmRhFileLoader.instance()
            val fileName = requireThSetting().getExternalFileName()
            System.out.println("loadFileExternal TmRh data file name=$fileName")
            instance.load(getLabel().getId(), fileName)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Absolute flags give BUTTON, and so does the case where neither flag is set; only relative
     * flags give DELAY.
     */
    private fun fetchBootMode(): LabelSetting.BootMode {
        val bootTimeFlags: DeviceSettings.TimeFlags =
            requireThSetting().getBootTimeFlags()
        return if (bootTimeFlags.isAbsolute()) LabelSetting.BootMode.BUTTON else if (bootTimeFlags.isRelative()) LabelSetting.BootMode.DELAY else LabelSetting.BootMode.BUTTON
    }

    fun requireBootMode(): LabelSetting.BootMode {
        return bootMode
    }

    fun requireConfigId(): UUID {
        return configId
    }

    override fun getMaxTemp(): Float {
        return maxTemp
    }

    override fun getAllowOverTTime(): Short {
        return allowOverTTime
    }

    override fun getAllowUnderTTime(): Short {
        return allowUnderTTime
    }

    override fun isReady(): Boolean = ready

    override fun getMinTemp(): Float {
        return minTemp
    }

    override fun getMaxHumidity(): Float {
        return maxHumidity
    }

    override fun getMinHumidity(): Float {
        return minHumidity
    }

    override fun getAllowOverHTime(): Short {
        return allowOverHTime
    }

    override fun getAllowUnderHTime(): Short {
        return allowUnderHTime
    }

    override fun getAllOutTime(): Short {
        return allOutTime
    }

    override fun getSampleInterval(): Short {
        return sampleInterval
    }

    /**
     * Throws if loadFromSetting has not run, because createdTime is lateinit.
     */
    override fun getCreatedTime(): Calendar? {
        return createdTime
    }

    /**
     * Final, so that subclasses change the lookup through resolveFile and leave this lazy caching
     * as it is.
     */
    final override fun getFile(): File? {
        if (file == null) {
            file = resolveFile()
        }
        return file
    }

    /**
     * This and the other nullable overrides that go through require methods never return null;
     * they throw while the field is unassigned.
     */
    override fun getText(): String? {
        return requireText()
    }

    override fun getAppendBytes(): ByteArray? {
        return requireAppendBytes()
    }

    override fun getBootMode(): LabelSetting.BootMode? {
        return requireBootMode()
    }

    override fun getDelayTime(): Int {
        return delayTime
    }

    override fun getBootTime(): Calendar? {
        return requireBootTime()
    }

    override fun getSettingTime(): Calendar? {
        return requireSettingTime()
    }

    /**
     * Counts whole records by integer division and places the last one (count - 1) sample
     * intervals after the boot time. For example, a 40-byte file holds 10 records, so with
     * sampleInterval 5 the last record is 45 minutes after boot; a 42-byte file also counts as 10.
     */
    protected open fun computeLastRecordTime(): Calendar {
        val timestamp: Long = requireBootTime().time.time
        val calendar: Calendar = Calendar.getInstance()
        val file: File? = getFile()
        // Each record takes 4 bytes; the first one is at the boot time, as is an empty file's
        calendar.time = Date(
            timestamp + ((file?.length() ?: 0L) / ThValues.TEMP_HUMIDITY_STRUCTURE - 1).coerceAtLeast(0) * getSampleInterval() * 60000L
        )
        return calendar
    }

    override fun getLabelNickname(): String? {
        return labelNickname
    }

    override fun getWarningType(): LabelSetting.WarningType? {
        return requireWarningType()
    }

    override fun getWarningDelay(): Short {
        return warningDelay
    }

    override fun getReportLanguage(): LabelSetting.ReportLanguage? {
        return requireReportLanguage()
    }

    override fun getLabel(): Label {
        return requireLabel()
    }

    override fun getStopMode(): LabelSetting.StopMode? {
        return requireStopMode()
    }

    override fun getConfigId(): UUID? {
        return requireConfigId()
    }

    override fun getThValues(): ThValues? {
        return requireThValues()
    }

    override fun getThAttribute(): LabelSetting.THAttribute? {
        return requireThAttribute()
    }

    fun requireSensorType(): FirmwareInfo.SensorType {
        return sensorType
    }

    override fun getSensorType(): FirmwareInfo.SensorType {
        return requireSensorType()
    }

    /**
     * The held flag is checked first, so when both flags are set the result is BUTTON; with
     * neither flag set the result is TIMER.
     */
    private fun fetchStopMode(): LabelSetting.StopMode {
        val stopFlags: DeviceSettings.StopFlags = requireThSetting().getStopFlags()
        return if (stopFlags.isHeld()) LabelSetting.StopMode.BUTTON else if (stopFlags.isPaused()) LabelSetting.StopMode.READ else LabelSetting.StopMode.TIMER
    }

    fun requireWarningType(): LabelSetting.WarningType {
        return warningType
    }

    /**
     * The raw limit is offset by parameter B and then scaled by A before tempFromRaw. For example,
     * raw 100 with B = 20 and A = 0.5 passes 60 to tempFromRaw.
     */
    private fun computeMaxTemp(): Float {
        return TempConverter.tempFromRaw((requireThSetting().getMaxTemp() + requireBootRegion().tempParamB()) * requireBootRegion().tempParamA())
    }

    private fun computeMinTemp(): Float {
        return TempConverter.tempFromRaw((requireThSetting().getMinTemp() + requireBootRegion().tempParamB()) * requireBootRegion().tempParamA())
    }

    /**
     * Same offset-then-scale shape as the temperature limits, but using the humidity parameters
     * and humidityFromRaw.
     */
    private fun computeMaxHumidity(): Float {
        return TempConverter.humidityFromRaw((requireThSetting().getMaxHumidity() + requireBootRegion().humidityParamB()) * requireBootRegion().humidityParamA())
    }

    private fun computeMinHumidity(): Float {
        return TempConverter.humidityFromRaw((requireThSetting().getMinHumidity() + requireBootRegion().humidityParamB()) * requireBootRegion().humidityParamA())
    }

    /**
     * TEMP_HUMIDITY needs both the permanent flag and the temp flag; any other combination gives
     * TEMP.
     */
    private fun fetchThAttribute(): LabelSetting.THAttribute {
        val fileFlags: DeviceSettings.FileFlags = requireThSetting().getFileFlags()
        return if (fileFlags.isPermanent() && fileFlags.isTemp()) LabelSetting.THAttribute.TEMP_HUMIDITY else LabelSetting.THAttribute.TEMP
    }

    /**
     * Only two languages are mapped; anything that is not Chinese becomes ENGLISH.
     */
    private fun fetchReportLanguage(): LabelSetting.ReportLanguage {
        return if (requireThSetting().getReportLanguage().isChinese) LabelSetting.ReportLanguage.CHINESE else LabelSetting.ReportLanguage.ENGLISH
    }

    private fun fetchAllOutTime(): Short {
        return requireThSetting().getAllOutTime()
    }

    private fun fetchSensorType(): FirmwareInfo.SensorType {
        // Only a setting that records humidity (not temperature only) reports a humidity-capable sensor.
        return if (requireThSetting().getFileFlags().isFinal()) FirmwareInfo.SensorType.TEMP_RH else FirmwareInfo.SensorType.TEMP
    }

    fun setBootTime(bootTime: Calendar) {
        this.bootTime = bootTime
    }

    fun setWarningType(warningType: LabelSetting.WarningType) {
        this.warningType = warningType
    }

    /**
     * The single flag wins when both are set; with neither set the result is NO_ALARM.
     */
    private fun fetchWarningType(): LabelSetting.WarningType {
        val deviceWarning = requireThSetting().getWarningType()
        return if (deviceWarning.isSingle()) LabelSetting.WarningType.SINGLE else if (deviceWarning.isAccumulate()) LabelSetting.WarningType.ACCUMULATE else LabelSetting.WarningType.NO_ALARM
    }

    private fun fetchWarningDelay(): Short {
        return requireThSetting().getWarningDelay()
    }

    fun setReportLanguage(reportLanguage: LabelSetting.ReportLanguage) {
        this.reportLanguage = reportLanguage
    }

    fun requireReportLanguage(): LabelSetting.ReportLanguage {
        return reportLanguage
    }

    fun setConfigId(configId: UUID) {
        this.configId = configId
    }

    fun setThAttribute(thAttribute: LabelSetting.THAttribute) {
        this.thAttribute = thAttribute
    }

    fun setBootMode(bootMode: LabelSetting.BootMode) {
        this.bootMode = bootMode
    }

    fun setStopMode(stopMode: LabelSetting.StopMode) {
        this.stopMode = stopMode
    }

    fun setSensorType(sensorType: FirmwareInfo.SensorType) {
        this.sensorType = sensorType
    }

    /**
     * Recomputed on every call, so the result follows the current length of the cached file.
     */
    override fun getLastRecordTime(): Calendar? {
        return computeLastRecordTime()
    }
}
