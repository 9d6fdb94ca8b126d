package label

import app.label.AbstractLabelSetting
import app.label.BleLabel
import app.label.setting.BaseLabelBuffer
import app.label.setting.LabelSettingRecycleImpl
import app.label.setting.LabelSettingBleImpl
import app.protocol.Availability
import app.protocol.BaseProtocol
import app.protocol.CommandLoop
import app.protocol.Sensor
import app.setting.SettingsFactory
import app.setting.SiRegionBlocks
import app.util.file.FileUtils
import app.util.file.Logger
import com.quadaria.label.driver.label.Device
import com.quadaria.label.driver.label.DeviceClockEvent
import com.quadaria.label.driver.label.Label
import com.quadaria.label.driver.label.LabelDriver
import com.quadaria.label.driver.label.LabelEvent
import com.quadaria.label.driver.label.LabelSetting
import com.quadaria.label.driver.label.LabelSettingReadEvent
import com.quadaria.label.driver.label.LabelSettingReadListener
import com.quadaria.label.driver.label.LabelSettingReader
import com.quadaria.label.driver.label.LabelSettingRecycleReadEvent
import com.quadaria.label.driver.label.LabelSettingRecycleReadListener
import com.quadaria.label.driver.label.LabelSettingRecyclableReader
import com.quadaria.label.driver.label.LabelSettingWriteEvent
import com.quadaria.label.driver.label.LabelSettingWriteListener
import com.quadaria.label.driver.label.LabelSettingWriter
import com.quadaria.label.driver.label.LabelStatusEvent
import com.quadaria.label.driver.label.LabelStatusListener
import com.quadaria.label.driver.label.LabelStatusManager
import com.quadaria.label.driver.label.RecycleLabelSettingWriter
import java.io.ByteArrayOutputStream
import java.util.Calendar

/**
 * A device that talks to its labels by running the protocol commands over a channel. It reads a
 * label into a BleLabel (boot region, then the setting of its current page), and gives the readers,
 * writers and status manager of Device; its channel supplies the commands.
 */
abstract class CommandDevice(channelType: String) : BaseDevice(channelType) {

    protected abstract fun channel(): CommandLoop.Channel

    protected abstract fun readCommand(address: Int, length: Int): BaseProtocol

    /** Reads the samples stored from the address up to the fill that follows them. */
    protected abstract fun dataCommand(address: Int): BaseProtocol

    protected abstract fun writeCommand(address: Int, bytes: ByteArray): BaseProtocol

    /** Reads the mark points; markPoints gives them from the command once it has run. */
    protected abstract fun markCommand(): BaseProtocol

    protected abstract fun markPoints(command: BaseProtocol): IntArray

    protected abstract fun bootCommand(): BaseProtocol

    protected abstract fun statusCommand(): BaseProtocol

    protected abstract fun applyStatus(command: BaseProtocol, label: BleLabel)

    /** A live reading of the label's sensor; reading gives it from the command once it has run. */
    protected abstract fun readingCommand(): BaseProtocol

    protected abstract fun reading(command: BaseProtocol): Sensor.Reading

    protected abstract fun timeSyncCommand(): BaseProtocol

    protected abstract fun clockCommand(): BaseProtocol

    protected abstract fun clock(command: BaseProtocol): DeviceClockEvent

    /** The label's boot region as this channel's labels lay it out. */
    protected abstract fun region(bytes: ByteArray): BaseLabelBuffer

    protected abstract val labelChannelType: String

    /** Runs the command; the decoded replies in order, or null when it failed. */
    protected fun run(command: BaseProtocol, progress: (Int) -> Unit = {}): ByteArray? {
        val out = ByteArrayOutputStream()
        return if (CommandLoop.run(channel(), command, { out.write(it) }, progress)) out.toByteArray() else null
    }

    /**
     * Reads the label in range: its boot region and the setting of its current page. Null when the
     * label does not answer or carries no label's region.
     */
    protected fun readLabel(fallbackId: String): BleLabel? {
        val regionBytes = run(readCommand(0, BaseLabelBuffer.REGION_SIZE)) ?: return null
        val region = region(regionBytes)
        if (!region.isValid()) return null
        val id = region.labelId().ifEmpty { fallbackId }
        val label = BleLabel(labelChannelType, id, region, region.memorySize())
        val page = region.pageTable().pageIndexList.getOrNull(region.currentPage()) ?: return label
        val pageLength = if (region.isRecyclable()) BaseLabelBuffer.PAGE_SIZE else SETTING_SIZE
        val pageBytes = run(readCommand(page.storeAddress, pageLength)) ?: return null
        try {
            val setting = SettingsFactory.create(region, page.storeAddress, pageBytes)
            label.setLabelSetting(labelSetting(label, SiRegionBlocks.Block(page, setting)))
        } catch (e: Exception) {
            // An empty page: the label was never configured.
            Logger.info("label $id holds no setting: ${e.message}")
        }
        return label
    }

    /** The label setting of a page this channel's label holds. */
    protected open fun labelSetting(label: BleLabel, block: SiRegionBlocks.Block): LabelSetting =
        if (label.isRecyclableLabel()) LabelSettingRecycleImpl(label, block) else LabelSettingBleImpl(label, block)

    /** Locks the label just read and tells the listener, on the main thread. */
    protected fun attach(label: BleLabel?) {
        val listener = labelListener
        if (label == null) {
            post { listener?.onLabelException(LabelEvent(this, null)) }
            return
        }
        unlock()
        lock(label, timeout)
        val event = LabelEvent(this, label)
        post {
            listener?.onLabelAttached(event)
            if (label.getLabelSetting() == null) listener?.onLabelNotApplicable(event) else listener?.onLabelChanged(event)
        }
    }

    protected fun detach() {
        if (locked == null) return
        unlock()
        val listener = labelListener
        post { listener?.onLabelUnattached(LabelEvent(this, null)) }
    }

    /** Reads the samples of the setting into its data file, and the mark points into the label. */
    private fun readSamples(setting: LabelSetting, address: Int): Boolean {
        val data = run(dataCommand(address)) ?: return false
        val file = setting.getFile() ?: return false
        return FileUtils.writeBytes(file, data, false)
    }

    /**
     * Ends a read: the label's mark points and read time, the label kept by the LabelManager when its
     * samples came in, and the listener told on the main thread.
     */
    private fun finishRead(label: BleLabel, read: Boolean, tell: () -> Unit) {
        val command = markCommand()
        if (run(command) != null) label.setMarkPoints(markPoints(command))
        label.setLastReadTime(Calendar.getInstance())
        if (read) LabelDriver.labelManager.putLabel(label)
        post(tell)
    }

    override fun getLabelSettingReader(label: Label, readPassword: String): LabelSettingReader {
        requireLocked(label)
        requireMode(Device.MODE_READ_ONLY)
        val bleLabel = label as BleLabel
        return object : LabelSettingReader {
            override fun read(labelSetting: LabelSetting, listener: LabelSettingReadListener) {
                val event = LabelSettingReadEvent(labelSetting)
                post { listener.onReadStart(event) }
                worker.execute {
                    val address = (labelSetting as? AbstractLabelSetting)?.requireThSetting()?.getSettingSize() ?: -1
                    val read = address > 0 && readSamples(labelSetting, address)
                    finishRead(bleLabel, read) { if (read) listener.onReadFinish(event) else listener.onReadCancel(event) }
                }
            }

            override fun close() = Unit
        }
    }

    override fun getLabelSettingRecyclableReader(label: Label, readPassword: String): LabelSettingRecyclableReader {
        requireLocked(label)
        requireMode(Device.MODE_READ_ONLY)
        val bleLabel = label as BleLabel
        return object : LabelSettingRecyclableReader {
            override fun read(labelSetting: LabelSetting.LabelSettingRecycle, listener: LabelSettingRecycleReadListener) {
                val event = LabelSettingRecycleReadEvent(labelSetting)
                post { listener.onReadStart(event) }
                worker.execute {
                    var read = true
                    var current: ByteArray? = null
                    for (record in labelSetting.getRecords()) {
                        val raw = (record as? app.label.setting.LabelRecord)?.getRawRecord() ?: continue
                        // A finished record ends where the next began (its serial); the running one at the fill.
                        val end = raw.serialOrNull
                        val data = run(if (end != null && end > raw.startAddr) readCommand(raw.startAddr, end - raw.startAddr) else dataCommand(raw.startAddr))
                        val file = raw.file
                        read = read && data != null && file != null && FileUtils.writeBytes(file, data, false)
                        current = data
                        val recordEvent = LabelSettingRecycleReadEvent(labelSetting)
                        post { listener.onReadRecordFinish(recordEvent) }
                    }
                    // The setting's own data file holds its current recording: the last record's samples.
                    val settingFile = labelSetting.getFile()
                    if (current != null && settingFile != null) FileUtils.writeBytes(settingFile, current, false)
                    finishRead(bleLabel, read) { if (read) listener.onReadFinish(event) else listener.onReadCancel(event) }
                }
            }

            override fun close() = Unit
        }
    }

    override fun getLabelSettingWriter(label: Label, writePassword: String): LabelSettingWriter {
        requireLocked(label)
        requireMode(Device.MODE_WRITE_ONLY)
        val write = { labelSetting: LabelSetting, listener: LabelSettingWriteListener ->
            val setting = labelSetting as AbstractLabelSetting
            val bytes = setting.requireThSetting().getBootBytes()
            val event = LabelSettingWriteEvent(labelSetting).apply { total = bytes.size }
            post { listener.onWriteStart(event) }
            worker.execute {
                val written = run(writeCommand(setting.requireBlock().pageIndex.storeAddress, bytes)) { event.written = it } != null
                if (written) (label as BleLabel).setLabelSetting(labelSetting)
                post { if (written) listener.onWriteFinish(event) else listener.onWriteFailed(event) }
            }
        }
        return if (label.isRecyclableLabel()) {
            object : RecycleLabelSettingWriter {
                override fun write(labelSetting: LabelSetting, listener: LabelSettingWriteListener) = write(labelSetting, listener)
                override fun close() = Unit
            }
        } else {
            object : LabelSettingWriter {
                override fun write(labelSetting: LabelSetting, listener: LabelSettingWriteListener) = write(labelSetting, listener)
                override fun close() = Unit
            }
        }
    }

    override fun getLabelStatusManager(label: Label): LabelStatusManager {
        requireLocked(label)
        requireStatusMode()
        val bleLabel = label as BleLabel
        return object : LabelStatusManager {
            override fun change(mode: Int, listener: LabelStatusListener) {
                worker.execute {
                    when (mode) {
                        Device.MODE_STATUS_MANAGE_BOOT -> {
                            // Over USB the label's answer comes in the data, not the CSW: StatusCommand reads it (Availability).
                            val command = bootCommand()
                            val ok = run(command) != null && (command as? Availability)?.isAvailable != false
                            post { listener.onBooted(LabelStatusEvent(label, ok)) }
                        }
                        Device.MODE_STATUS_MANAGE_LOAD_STATUS -> {
                            val command = statusCommand()
                            val ok = run(command) != null
                            if (ok) applyStatus(command, bleLabel)
                            val live = readingCommand()
                            val event = LabelStatusEvent(label, ok).apply {
                                status = label.getStatus()
                                power = label.getLastPower()
                                if (ok && run(live) != null) reading = reading(live)
                            }
                            post { listener.onLoadedStatus(event) }
                        }
                        Device.MODE_STATUS_MANAGE_TIME_SYNC -> {
                            val ok = run(timeSyncCommand()) != null
                            post { listener.onTimeSync(LabelStatusEvent(label, ok)) }
                        }
                        Device.MODE_STATUS_READ_CLOCK -> {
                            val command = clockCommand()
                            val event = if (run(command) != null) clock(command) else DeviceClockEvent(this, null)
                            post { listener.onTimeClockLoaded(event) }
                        }
                        else -> post { listener.onBooted(LabelStatusEvent(label, false)) }
                    }
                }
            }

            override fun close() = Unit
        }
    }

    companion object {
        /** Bytes of a setting page a non-recyclable label keeps its setting in. */
        const val SETTING_SIZE = 1024
    }
}
