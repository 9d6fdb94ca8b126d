/*
 * Wraps a label's boot region as a Label and holds what a device learns about it later: its
 * setting, status and power, mark points and last read time. The firmware info is built once, at
 * construction, from the region's sensor type, version and temperature limits, so reloading the
 * region afterwards does not change it. Password presence, recyclability and the legacy clock are
 * read from the region on each call. channelType alone decides the URI and which is*Label check
 * holds.
 */
package app.label

import android.net.Uri
import app.label.setting.BaseLabelBuffer
import app.setting.BootRegion
import com.quadaria.label.driver.label.FirmwareInfo
import com.quadaria.label.driver.label.Label
import com.quadaria.label.driver.label.LabelIdentifier
import com.quadaria.label.driver.label.LabelSetting
import java.util.Calendar

/**
 * A label as a device has read it: its memory model (the boot region with its calibration and page
 * table), the firmware info that region reports, and the setting read from its current page. Every
 * channel's labels take this form; channelType tells them apart (Label.CHANNEL_TYPE_BLE, "UTHS"
 * for USB, Label.CHANNEL_TYPE_NFC).
 */
class BleLabel(
    private val channelType: String,
    private val id: String,
    private val memory: BaseLabelBuffer,
    private val size: Int
) : Label {
    /**
     * Starts as the id; only the deprecated name accessors use it.
     */
    private var name: String = id
    private var labelSetting: LabelSetting? = null
    /**
     * Kept as given; hasReadPassword and hasWritePassword read the region, not these fields.
     */
    private var readPassword: String = ""
    private var writePassword: String = ""
    private var status: Label.Status = Label.Status.IDLE
    private var power: Float = 0f
    private var markPoints: IntArray = IntArray(0)
    private val createdTime: Calendar = Calendar.getInstance()
    /**
     * Equal to the creation time until a device calls setLastReadTime.
     */
    private var lastReadTime: Calendar = Calendar.getInstance()
    /**
     * Sensor type 1 gives TEMP_RH; every other value gives TEMP.
     */
    private val firmwareInfo = FirmwareInfo(
        if (memory.sensorType() == 1) FirmwareInfo.SensorType.TEMP_RH else FirmwareInfo.SensorType.TEMP,
        memory.firmwareVersion(),
        memory.tempWorkLimitUp(),
        memory.tempWorkLimitDown()
    )

    /** The label's memory model: its boot region and the page table in it. */
    fun settingMemory(): BaseLabelBuffer = memory

    fun getLabelConfig(): BootRegion = memory

    fun hasLegacyClock(): Boolean = memory.hasLegacyClock()

    fun setLabelSetting(labelSetting: LabelSetting?) {
        this.labelSetting = labelSetting
    }

    fun setStatus(status: Label.Status, power: Float) {
        this.status = status
        this.power = power
    }

    fun setMarkPoints(markPoints: IntArray) {
        this.markPoints = markPoints
    }

    fun setLastReadTime(time: Calendar) {
        lastReadTime = time
    }

    @Deprecated(message = "已不再生效此设置", replaceWith = ReplaceWith(expression = "[LabelSetting.getLabelNickname]"))
    override fun getName(): String = name

    @Deprecated(message = "已不再生效此设置", replaceWith = ReplaceWith(expression = "[LabelSetting.Builder.setLabelName]"))
    override fun setName(name: String) {
        this.name = name
    }

    override fun getId(): String = id

    override fun getCreatedTime(): Calendar = createdTime

    override fun getLabelLastReadTime(): Calendar = lastReadTime

    override fun getLabelSetting(): LabelSetting? = labelSetting

    override fun getCid(): LabelIdentifier = LabelIdentifier(channelType, id)

    override fun getFirmwareInfo(): FirmwareInfo = firmwareInfo

    /**
     * TEMP_RH gives 1 and TEMP gives 2, so a region sensor type of 0 maps to 2 here.
     */
    override fun getType(): Int = if (firmwareInfo.sensorType == FirmwareInfo.SensorType.TEMP_RH) 1 else 2

    override fun getLastPower(): Float = power

    /**
     * Drops the first character and parses up to the first dot: "V4.1" gives 4, and text with no
     * number there gives 0.
     */
    override fun getSdkLastType(): Int = firmwareInfo.stcFirmwareVersion.drop(1).substringBefore('.').toIntOrNull() ?: 0

    override fun getStatus(): Label.Status = status

    override fun getSize(): Int = size

    override fun hasReadPassword(): Boolean = memory.readPassword().isNotEmpty()

    override fun hasWritePassword(): Boolean = memory.writePassword().isNotEmpty()

    override fun setReadPassword(password: String) {
        readPassword = password
    }

    override fun setWritePassword(password: String) {
        writePassword = password
    }

    override fun getMarkPoints(): IntArray = markPoints

    override fun getLabelUri(): Uri = Uri.parse("label://$channelType/$id")

    override fun isBleLabel(): Boolean = channelType == Label.CHANNEL_TYPE_BLE

    override fun isNfcLabel(): Boolean = channelType == Label.CHANNEL_TYPE_NFC

    override fun isUsbLabel(): Boolean = channelType == CHANNEL_TYPE_USB

    override fun isRecyclableLabel(): Boolean = memory.isRecyclable()

    companion object {
        const val CHANNEL_TYPE_USB = "UTHS"
    }
}
