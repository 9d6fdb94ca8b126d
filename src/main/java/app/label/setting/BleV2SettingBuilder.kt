/*
 * Collects BLE label configuration in a ReportSettings object and writes it to the label's setting
 * memory when build is called. The constructor chooses a storage page first. Recyclable labels
 * allocate from the boot region when isCover is true, or otherwise take a free page from the page
 * table, and throw if no page is found. Other labels allocate from the boot region. Each setter
 * checks its argument range, throwing OutOfEffectException, and then writes straight into the
 * shared bleSetting, so setters may run in any order but must come before build. Temperature and
 * humidity limits are scaled by the boot region's range and offset, and the unit mapping depends
 * on the firmware version read at construction.
 */
package app.label.setting

import app.label.BleLabel
import app.setting.BootRegion
import app.setting.DeviceSettings.ReportCfType
import app.setting.DeviceSettings.ReportSettings
import app.setting.PageAllocator
import app.util.file.Logger
import app.util.file.toBytesToWriteIntoLabel
import com.quadaria.label.driver.label.FirmwareInfo
import com.quadaria.label.driver.label.Label
import com.quadaria.label.driver.label.LabelSetting
import com.quadaria.label.driver.label.LabelSettingOverFlowException
import com.quadaria.label.driver.label.OutOfEffectException
import java.util.UUID

internal open class BleV2SettingBuilder(
    label: Label,
    text: String,
    @LabelModel settingType: Short,
    isCover: Boolean = true
) :
    LabelSetting.BuilderBleV2 {
    /**
     * The setting being filled. It is a LabelSettingRecycleImpl for recyclable labels, and build
     * commits and returns this same instance.
     */
    private var setting: LabelSettingBleImpl
    /**
     * Boot region of the label's setting memory, read here only for the range and offset used to
     * scale temperature and humidity limits.
     */
    private val tempConverter: BootRegion
    /**
     * The setting's settings cast to ReportSettings; every setter writes through this reference.
     */
    private var bleSetting: ReportSettings
    /**
     * True when the firmware version number after its prefix is at least 4; it decides whether the
     * combined unit report is passed on.
     */
    private val isFirmwareV4: Boolean

    init {
        // Checked before any page is allocated, so text that is too long fails without touching
        // setting memory.
        if (text.length > 400) {
            throw OutOfEffectException("text.length > 400")
        }
        // Any Label that is not a BleLabel fails here with ClassCastException.
        val bleLabel: BleLabel = label as BleLabel
        setting = if (bleLabel.isRecyclableLabel()) {
            val pageSlot = if (isCover) {
                PageAllocator.allocator.allocate(bleLabel.settingMemory().bootRegion())
            } else bleLabel.settingMemory().pageTable().findFreePage()
            // A null slot means neither source had room, so construction stops before a setting
            // object exists.
            if (pageSlot == null) {
                throw LabelSettingOverFlowException("No space to store LabelSetting")
            } else {
                Logger.log("target pageIndex: " + pageSlot.pageIndex())
            }

            LabelSettingRecycleImpl(bleLabel, text.toBytesToWriteIntoLabel(), settingType, pageSlot)
        } else {
            val pageSlot = PageAllocator.allocator.allocate(bleLabel.settingMemory().bootRegion())
            LabelSettingBleImpl(bleLabel, text.toBytesToWriteIntoLabel(), settingType, pageSlot)
        }
        tempConverter = bleLabel.settingMemory().bootRegion()
        bleSetting = setting.settings() as ReportSettings
        // Defaults go through the normal setters and their checks: a 15 interval and a new random
        // config id for each builder, both of which the caller can override.
        setSampleInterval(15)
        setConfigId(UUID.randomUUID())
        // Firmware versions carry a one-character prefix before the number
        isFirmwareV4 = (bleLabel.getFirmwareInfo()?.stcFirmwareVersion?.substring(1)?.toFloat() ?: 0f) >= 4
    }

    /**
     * Commits whatever the setters have written so far. A second call commits again and returns
     * the same object.
     */
    override fun build(): LabelSetting {
        setting.commit()
        return setting
    }

    override fun isKeepOn(isOn: Boolean) {
        bleSetting.getReportFlags().setDelayed(isOn)
    }

    override fun reportLanguage(language: LabelSetting.ReportLanguage) {
        // CHINESE sets the Chinese flag, and any other language sets the English flag.
        if (language == LabelSetting.ReportLanguage.CHINESE) bleSetting.getReportLanguage().setChinese(true)
        else bleSetting.getReportLanguage().setEnglish(true)
    }

    override fun setAllOutTime(time: Short) {
        bleSetting.setAllOutTime(time)
    }

    override fun setAllowOverHTime(hTime: Short) {
        bleSetting.setAllowOverHTime(hTime)
    }

    override fun setAllowOverTTime(tTime: Short) {
        bleSetting.setAllowOverTTime(tTime)
    }

    override fun setAllowUnderHTime(hTime: Short) {
        bleSetting.setAllowUnderHTime(hTime)
    }

    override fun setAllowUnderTTime(tTime: Short) {
        bleSetting.setAllowUnderTTime(tTime)
    }

    override fun setAppendBytes(bytes: ByteArray) {
        // At most 800 appended bytes; for example, 801 bytes throws before anything is stored.
        if (bytes.size > 800) {
            throw OutOfEffectException("targetText.size > 800,current targetText.size= ${bytes.size}")
        }
        bleSetting.setAppendBytes(bytes)
    }

    override fun setBootDelayTime(delay: Int) {
        // Accepts 0 to 65534 inclusive and passes the Int through unchanged.
        if (delay < 0 || delay > 65534) throw OutOfEffectException("delay < 0 || delay > 65534")
        bleSetting.setBootDelayTime(delay)
    }

    override fun setBootMode(
        button: Boolean,
        delay: Boolean
    ) {
        bleSetting.getBootTimeFlags().run {
            setEnabled(button)
            setDelayed(delay)
        }
    }

    override fun setConfigId(uuid: UUID) {
        bleSetting.setConfigId(uuid)
    }

    override fun setDelayTime(time: Int) {
        // The Int range is checked before narrowing to Short, so values from 32768 to 65534 keep
        // their 16 bits but read as negative; 40000 becomes -25536.
        if (time < 0 || time > 65534) throw OutOfEffectException(" 0 < time < 65534,current= $time")
        bleSetting.setDelayTime(time.toShort())
    }

    override fun setHumidityUpperLower(maxHumidity: Int, minHumidity: Int) {
        if (maxHumidity > 100 || maxHumidity < 0)
            throw OutOfEffectException("maxHumidity > 100 || maxHumidity < 0, current= $maxHumidity")
        if (minHumidity > 100 || minHumidity < 0)
            throw OutOfEffectException("minHumidity > 100 || minHumidity < 0, current= $minHumidity")
        if (minHumidity > maxHumidity)
            throw OutOfEffectException("minHumidity > maxHumidity, current maxHumidity= $maxHumidity, minHumidity= $minHumidity")

        // Stored value = percent / range - offset, truncated toward zero; for a range of 0.5 and
        // an offset of 10, 60% gives 60 / 0.5 - 10 = 110.
        val humidityRange = tempConverter.humidityRange()
        bleSetting.setMaxHumidity((maxHumidity / humidityRange - tempConverter.humidityOffset()).toInt().toShort())
        bleSetting.setMinHumidity((minHumidity / humidityRange - tempConverter.humidityOffset()).toInt().toShort())
    }

    override fun setLabelName(name: String) {
        // Names of up to 27 characters are accepted.
        if (name.length > 27) throw OutOfEffectException("name.length > 27")
        bleSetting.setLabelName(name)
    }

    override fun setOneOffLabel(isOneOffLabel: Boolean) {
        bleSetting.setOneOffLabel(isOneOffLabel)
    }

    /**
     * Boolean form of the unit setter: true maps to centigrade and false to fahrenheit, with no
     * firmware check.
     */
    @Deprecated(message = "Since 1.2", replaceWith = ReplaceWith("setReportCFType"))
    override fun setReportCFType(isCentigrade: Boolean) {
        if (isCentigrade)
            bleSetting.setReportCFType(ReportCfType.REPORT_CENTIGRADE)
        else
            bleSetting.setReportCFType(ReportCfType.REPORT_FAHRENHEIT)
    }

    override fun setReportTimeZone(timeZone: Short) {
        // Accepts whole-hour offsets from -12 to 12 inclusive.
        if (-12 <= timeZone && timeZone <= 12) bleSetting.setReportTimeZone(timeZone)
        else throw OutOfEffectException("timeZone < -12 || timeZone > 12")
    }

    override fun setSampleInterval(interval: Short) {
        // 0 to 255 inclusive; the constructor sets 15 through this same check.
        if (interval < 0 || interval > 255) throw OutOfEffectException("interval < 0 || interval > 255, current= $interval")
        bleSetting.setSampleInterval(interval)
    }

    override fun setStopMode(
        button: Boolean,
        read: Boolean,
        timer: Boolean
    ) {
        // button maps to stopped, read to paused and timer to held.
        bleSetting.getStopFlags().run {
            setStopped(button)
            setPaused(read)
            setHeld(timer)
        }
    }

    override fun setTempOnly(tempOnly: Boolean) {
        bleSetting.getFileFlags().setTempOnly(tempOnly)
    }

    override fun setTempUpperLower(maxTemp: Float, minTemp: Float) {
        // Limits come from the firmware info, falling back to -40 and 80 when the info or either
        // field is null.
        val firmwareInfo: FirmwareInfo? = setting.getLabel().getFirmwareInfo()
        val labelTempWorkLimitedUp = firmwareInfo?.labelTempWorkLimitedUp ?: 80f
        val labelTempWorkLimitDown = firmwareInfo?.labelTempWorkLimitDown ?: (-40f)
        if (maxTemp > labelTempWorkLimitedUp || maxTemp < labelTempWorkLimitDown) {
            throw OutOfEffectException("maxTemp > $labelTempWorkLimitedUp || maxTemp < $labelTempWorkLimitDown, current= $maxTemp")
        }
        if (minTemp > labelTempWorkLimitedUp || minTemp < labelTempWorkLimitDown) {
            throw OutOfEffectException("minTemp > $labelTempWorkLimitedUp || minTemp < $labelTempWorkLimitDown, current= $minTemp")
        }
        if (minTemp > maxTemp) {
            throw OutOfEffectException("minTemp > maxTemp,current maxTemp= $maxTemp, minTemp= $minTemp")
        }
        // Same scaling as humidity; for a range of 0.1 and an offset of -400, 25 gives 25 / 0.1 +
        // 400 = 650.
        val tempRange = tempConverter.tempRange()
        bleSetting.setMaxTemp((maxTemp / tempRange - tempConverter.tempOffset()).toInt().toShort())
        bleSetting.setMinTemp((minTemp / tempRange - tempConverter.tempOffset()).toInt().toShort())
    }

    override fun setWarningDelay(delay: Short) {
        bleSetting.setWarningDelay(delay)
    }

    override fun setWarningType(type: LabelSetting.WarningType) {
        // Exactly one of the three flags ends up true, and any type other than SINGLE or
        // ACCUMULATE selects other mode.
        when (type) {
            LabelSetting.WarningType.SINGLE -> {
                bleSetting.getWarningType().setSingle(true)
                bleSetting.getWarningType().setAccumulate(false)
                bleSetting.getWarningType().setOtherMode(false)
            }
            LabelSetting.WarningType.ACCUMULATE -> {
                bleSetting.getWarningType().setSingle(false)
                bleSetting.getWarningType().setAccumulate(true)
                bleSetting.getWarningType().setOtherMode(false)
            }
            else -> {
                bleSetting.getWarningType().setSingle(false)
                bleSetting.getWarningType().setAccumulate(false)
                bleSetting.getWarningType().setOtherMode(true)
            }
        }
    }

    override fun setReportCFType(type: LabelSetting.ReportTempUnitType) {
        // Below firmware 4, CENTIGRADE_FAHRENHEIT_BOTH is sent as centigrade only. From 4 on, each
        // type maps to its own unit.
        val unit: ReportCfType = if (!isFirmwareV4) {
            when (type) {
                LabelSetting.ReportTempUnitType.CENTIGRADE_ONLY -> ReportCfType.REPORT_CENTIGRADE
                LabelSetting.ReportTempUnitType.FAHRENHEIT_ONLY -> ReportCfType.REPORT_FAHRENHEIT
                LabelSetting.ReportTempUnitType.CENTIGRADE_FAHRENHEIT_BOTH -> ReportCfType.REPORT_CENTIGRADE
            }
        } else {
            when (type) {
                LabelSetting.ReportTempUnitType.CENTIGRADE_ONLY -> ReportCfType.REPORT_CENTIGRADE
                LabelSetting.ReportTempUnitType.FAHRENHEIT_ONLY -> ReportCfType.REPORT_FAHRENHEIT
                LabelSetting.ReportTempUnitType.CENTIGRADE_FAHRENHEIT_BOTH -> ReportCfType.REPORT_CENTIGRADE_FAHRENHEIT_BOTH
            }
        }
        bleSetting.setReportCFType(unit)
    }
}
