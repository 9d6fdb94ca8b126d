/*
 * Implements the NFC label setting builder on top of NfcLabelConfig. The label must be a BleLabel,
 * and the text becomes the config's append bytes. Each setter writes straight into the config's
 * SampleSettings, after range checks that throw OutOfEffectException before anything is stored.
 * Threshold setters turn user values into raw shorts using the boot region's scale and offset.
 * build() reloads the config so cached values such as the boot delay pick up changes, then returns
 * the same object every time.
 */
package app.label2

import app.label.BleLabel
import app.setting.BootRegion
import app.setting.DeviceSettings
import app.util.file.ByteCodec
import com.quadaria.label.driver.label.Label
import com.quadaria.label.driver.label.LabelSetting
import com.quadaria.label.driver.label.OutOfEffectException
import java.util.UUID

class NfcLabelSettingBuilder(label: Label, text: String) : LabelSetting.BuilderNfc {

    private val converter: BootRegion
    private val setting: NfcLabelConfig
    private val settingNfc: DeviceSettings.SampleSettings

    init {
        // Any Label that is not a BleLabel makes this cast throw ClassCastException.
        val bleLabel = label as BleLabel
        val appendBytes = ByteCodec.toBytes(text)
        this.setting = NfcLabelConfig(bleLabel, appendBytes)
        this.settingNfc = setting.requireThSetting() as DeviceSettings.SampleSettings
        // This default of 500000 holds unless setMaxSample() is called later.
        settingNfc.setMaxSample(500_000)
        this.converter = bleLabel.settingMemory().bootRegion()
    }

    override fun build(): LabelSetting {
        setting.loadFromSetting()
        return setting
    }

    /**
     * Only the chosen language's flag is set to true. The other flag is not cleared here.
     */
    override fun reportLanguage(language: LabelSetting.ReportLanguage) {
        if (language == LabelSetting.ReportLanguage.CHINESE) {
            settingNfc.getReportLanguage().setChinese(true)
        } else {
            settingNfc.getReportLanguage().setEnglish(true)
        }
    }

    override fun setAllOutTime(time: Short) {
        settingNfc.setAllOutTime(time)
    }

    override fun setAllowOverHTime(hTime: Short) {
        settingNfc.setAllowOverHTime(hTime)
    }

    override fun setAllowOverTTime(tTime: Short) {
        settingNfc.setAllowOverTTime(tTime)
    }

    override fun setAllowUnderHTime(hTime: Short) {
        settingNfc.setAllowUnderHTime(hTime)
    }

    override fun setAllowUnderTTime(tTime: Short) {
        settingNfc.setAllowUnderTTime(tTime)
    }

    @Throws(OutOfEffectException::class)
    override fun setAppendBytes(bytes: ByteArray) {
        // Up to 800 bytes are accepted, inclusive.
        if (bytes.size > 800) {
            throw OutOfEffectException("targetText.size > 800,current targetText.size= ${bytes.size}")
        }
        settingNfc.setAppendBytes(bytes)
    }

    @Throws(OutOfEffectException::class)
    override fun setBootDelayTime(delay: Int) {
        // Accepted delays run from 0 to 65534 inclusive.
        if (delay < 0 || delay > 0xFFFF - 1) {
            throw OutOfEffectException("delay < 0 || delay > 65534")
        }
        settingNfc.setBootDelayTime(delay)
    }

    override fun setBootMode(button: Boolean, delay: Boolean) {
        // The button argument maps to the enabled flag and the delay argument to the delayed flag.
        val flags = settingNfc.getBootTimeFlags()
        flags.setEnabled(button)
        flags.setDelayed(delay)
    }

    override fun setConfigId(uuid: UUID) {
        settingNfc.setConfigId(uuid)
    }

    /**
     * There is no range check, and Int.toShort() keeps only the low 16 bits.
     */
    override fun setDelayTime(time: Int) {
        settingNfc.setDelayTime(time.toShort())
    }

    override fun setHumidityUpperLower(maxHumidity: Int, minHumidity: Int) {
        if (maxHumidity > 100 || maxHumidity < 0) {
            throw OutOfEffectException("maxHumidity > 100 || maxHumidity < 0, current= ${maxHumidity}")
        }
        if (minHumidity > 100 || minHumidity < 0) {
            throw OutOfEffectException("minHumidity > 100 || minHumidity < 0, current= ${minHumidity}")
        }
        // Equal minimum and maximum values pass this check.
        if (minHumidity > maxHumidity) {
            throw OutOfEffectException("minHumidity > maxHumidity, current maxHumidity= ${maxHumidity}, minHumidity= ${minHumidity}")
        }
        // Each bound becomes value divided by scale, minus offset, then truncated toward zero by
        // toInt() before the toShort().
        val scale = converter.getHumidityScale()
        val humidity = (maxHumidity / scale) - converter.getHumidityOffset()
        settingNfc.setMaxHumidity(humidity.toInt().toShort())
        val humidityMin = (minHumidity / scale) - converter.getHumidityOffset()
        settingNfc.setMinHumidity(humidityMin.toInt().toShort())
    }

    override fun setLabelName(name: String) {
        // The limit is on String.length, up to 27 characters inclusive.
        if (name.length  > 27) {
            throw OutOfEffectException("name.length > 27")
        }
        settingNfc.setLabelName(name)
    }


    override fun setMaxSample(maxSample: Int) {
        settingNfc.setMaxSample(maxSample)
    }


    override fun setSampleInterval(interval: Short) {
        // Intervals from 1 to 255 inclusive are accepted.
        if (interval < 1 || interval > 255) {
            throw OutOfEffectException("interval < 1 || interval > 255, current= ${interval}")
        }
        settingNfc.setSampleInterval(interval)
    }

    override fun setStopMode(button: Boolean, read: Boolean, timer: Boolean) {
        // The button argument sets stopped, read sets paused, and timer sets held.
        val flags = settingNfc.getStopFlags()
        flags.setStopped(button)
        flags.setPaused(read)
        flags.setHeld(timer)
    }

    override fun setTempOnly(tempOnly: Boolean) {
        settingNfc.getFileFlags().setTempOnly(tempOnly)
    }


    override fun setTempUpperLower(maxTemp: Float, minTemp: Float) {
        val firmwareInfo = setting.getLabel().getFirmwareInfo()
        // Without firmware info, the limits fall back to 80 and -40.
        val max = firmwareInfo?.getLabelTempWorkLimitedUp() ?: 80F
        val min = firmwareInfo?.getLabelTempWorkLimitDown() ?: -40F
        if (maxTemp > max || maxTemp < min) {
            throw OutOfEffectException("maxTemp > $max || maxTemp < $min, current= ${maxTemp}")
        }
        if (minTemp > max || minTemp < min) {
            throw OutOfEffectException("minTemp > $max || minTemp < $min, current= ${minTemp}")
        }
        if (minTemp > maxTemp) {
            throw OutOfEffectException("minTemp > maxTemp,current maxTemp= ${maxTemp}, minTemp= ${minTemp}")
        }
        // With a scale of 0.5 and an offset of -80, a value of 25.5 becomes 25.5 / 0.5 + 80 = 131.
        // The result is truncated toward zero by toInt().
        val scale = converter.getTempScale()
        val temperature = (maxTemp / scale) - converter.getTempOffset()
        settingNfc.setMaxTemp(temperature.toInt().toShort())
        val temperatureMin = (minTemp / scale) - converter.getTempOffset()
        settingNfc.setMinTemp(temperatureMin.toInt().toShort())
    }

    override fun setWarningDelay(delay: Short) {
        settingNfc.setWarningDelay(delay)
    }

    override fun setWarningType(type: LabelSetting.WarningType) {
        // Exactly one of single and multiple ends up true. Any type other than SINGLE counts as
        // multiple.
        if (type == LabelSetting.WarningType.SINGLE) {
            settingNfc.getWarningType().setSingle(true)
            settingNfc.getWarningType().setMultiple(false)
        } else {
            settingNfc.getWarningType().setSingle(false)
            settingNfc.getWarningType().setMultiple(true)
        }
    }

}
