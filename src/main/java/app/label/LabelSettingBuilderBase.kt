/*
 * Checks each value a caller gives and writes it into the setting image (DeviceSettings) of the
 * label setting the builder was made with. Every setter reaches that image through
 * requireThSetting. The checked setters throw OutOfEffectException before writing anything, so a
 * rejected value leaves the image as it was. Temperature and humidity thresholds are turned into
 * raw values with the calibration of the label's boot region.
 */
package app.label

import app.setting.DeviceSettings
import com.quadaria.label.driver.label.LabelSetting
import com.quadaria.label.driver.label.OutOfEffectException
import java.util.UUID

/**
 * The setters a label setting builder shares, written straight into the setting image under the
 * label setting (raw values through the label's calibration, as the BLE builder writes them).
 * Subclasses add their channel's own setters and build().
 */
abstract class LabelSettingBuilderBase(
    private val labelSetting: AbstractLabelSetting,
    storageMode: Byte
) : LabelSetting.Builder {

    fun requireThSetting(): DeviceSettings = labelSetting.requireThSetting()

    /** The label setting this builder fills. */
    fun requireLabelSetting(): LabelSetting = labelSetting

    /**
     * The button argument becomes the enabled bit of the boot flags, and delay becomes the delayed
     * bit.
     */
    override fun setBootMode(button: Boolean, delay: Boolean) {
        requireThSetting().getBootTimeFlags().run {
            setEnabled(button)
            setDelayed(delay)
        }
    }

    override fun setDelayTime(time: Int) {
        // Accepts 0 to 65534 inclusive; toShort keeps the low 16 bits, so 40000 is stored as
        // -25536.
        if (time < 0 || time > 65534) throw OutOfEffectException(" 0 < time < 65534,current= $time")
        requireThSetting().setDelayTime(time.toShort())
    }

    override fun setStopMode(button: Boolean, read: Boolean, timer: Boolean) {
        requireThSetting().getStopFlags().run {
            setStopped(button)
            setPaused(read)
            setHeld(timer)
        }
    }

    /**
     * The work limits come from the firmware info, or 80 and -40 °C when it is null. Both bounds
     * are checked against them before min ≤ max, and equal bounds pass.
     */
    override fun setTempUpperLower(maxTemp: Float, minTemp: Float) {
        val info = labelSetting.getLabel().getFirmwareInfo()
        val up = info?.labelTempWorkLimitedUp ?: 80f
        val down = info?.labelTempWorkLimitDown ?: -40f
        if (maxTemp > up || maxTemp < down) throw OutOfEffectException("maxTemp > $up || maxTemp < $down, current= $maxTemp")
        if (minTemp > up || minTemp < down) throw OutOfEffectException("minTemp > $up || minTemp < $down, current= $minTemp")
        if (minTemp > maxTemp) throw OutOfEffectException("minTemp > maxTemp,current maxTemp= $maxTemp, minTemp= $minTemp")
        // Throws ClassCastException for a label that is not a BleLabel.
        val region = (labelSetting.getLabel() as BleLabel).settingMemory()
        // raw = value / tempRange − tempOffset, truncated toward zero: with tempRange 0.5 and
        // tempOffset 10, 25 °C gives 50 − 10 = 40.
        requireThSetting().setMaxTemp((maxTemp / region.tempRange() - region.tempOffset()).toInt().toShort())
        requireThSetting().setMinTemp((minTemp / region.tempRange() - region.tempOffset()).toInt().toShort())
    }

    override fun setHumidityUpperLower(maxHumidity: Int, minHumidity: Int) {
        if (maxHumidity > 100 || maxHumidity < 0) throw OutOfEffectException("maxHumidity > 100 || maxHumidity < 0, current= $maxHumidity")
        if (minHumidity > 100 || minHumidity < 0) throw OutOfEffectException("minHumidity > 100 || minHumidity < 0, current= $minHumidity")
        if (minHumidity > maxHumidity) throw OutOfEffectException("minHumidity > maxHumidity, current maxHumidity= $maxHumidity, minHumidity= $minHumidity")
        val region = (labelSetting.getLabel() as BleLabel).settingMemory()
        // The Int threshold is divided as a Float, then truncated like the temperatures: with
        // humidityRange 1 and humidityOffset 0, 60 %RH stays 60.
        requireThSetting().setMaxHumidity((maxHumidity / region.humidityRange() - region.humidityOffset()).toInt().toShort())
        requireThSetting().setMinHumidity((minHumidity / region.humidityRange() - region.humidityOffset()).toInt().toShort())
    }

    override fun setLabelName(name: String) {
        // The limit counts characters, not encoded bytes.
        if (name.length > 27) throw OutOfEffectException("name.length > 27")
        requireThSetting().setLabelName(name)
    }

    override fun setTempOnly(tempOnly: Boolean) {
        requireThSetting().getFileFlags().setTempOnly(tempOnly)
    }

    override fun setSampleInterval(interval: Short) {
        if (interval < 0 || interval > 255) throw OutOfEffectException("interval < 0 || interval > 255, current= $interval")
        requireThSetting().setSampleInterval(interval)
    }

    /**
     * No range check here or in the pass-through setters below; the value goes in as given.
     */
    override fun setWarningDelay(delay: Short) {
        requireThSetting().setWarningDelay(delay)
    }

    override fun setAppendBytes(bytes: ByteArray) {
        if (bytes.size > 800) throw OutOfEffectException("targetText.size > 800,current targetText.size= ${bytes.size}")
        requireThSetting().setAppendBytes(bytes)
    }

    override fun setAllowOverTTime(tTime: Short) = requireThSetting().setAllowOverTTime(tTime)

    override fun setAllowUnderTTime(tTime: Short) = requireThSetting().setAllowUnderTTime(tTime)

    override fun setAllowOverHTime(hTime: Short) = requireThSetting().setAllowOverHTime(hTime)

    override fun setAllowUnderHTime(hTime: Short) = requireThSetting().setAllowUnderHTime(hTime)

    override fun setAllOutTime(time: Short) = requireThSetting().setAllOutTime(time)

    override fun setConfigId(uuid: UUID) = requireThSetting().setConfigId(uuid)

    /**
     * Exactly one of the three flags ends up true; any type other than SINGLE and ACCUMULATE sets
     * otherMode.
     */
    override fun setWarningType(type: LabelSetting.WarningType) {
        requireThSetting().getWarningType().run {
            setSingle(type == LabelSetting.WarningType.SINGLE)
            setAccumulate(type == LabelSetting.WarningType.ACCUMULATE)
            setOtherMode(type != LabelSetting.WarningType.SINGLE && type != LabelSetting.WarningType.ACCUMULATE)
        }
    }

    /**
     * Only the chosen language's flag is set to true; the other is left as it was.
     */
    override fun reportLanguage(language: LabelSetting.ReportLanguage) {
        if (language == LabelSetting.ReportLanguage.CHINESE) requireThSetting().getReportLanguage().setChinese(true)
        else requireThSetting().getReportLanguage().setEnglish(true)
    }
}
