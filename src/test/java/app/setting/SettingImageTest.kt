/*
 * Checks the setting images in memory. A ThSetting boot image is written through its setters and
 * read back through SettingsFactory over a simulated label's memory. Flag builders are started
 * from all ones and checked bit by bit. Label time is coded as BCD in GMT+8 and decoded again.
 * ThSettingRecords scans 16-byte record slots after the boot image. The factory's choice of
 * setting type depends on the region being empty and the label being recyclable.
 */
package app.setting

import app.label.setting.BaseLabelBuffer
import app.util.file.BcdCodec
import labelsim.LabelSpec
import labelsim.SimulatedLabel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.util.Calendar
import java.util.TimeZone
import java.util.UUID
import kotlin.concurrent.thread

/** The rules of the setting images: offsets, flag bits, the label's time code, records. */
@RunWith(RobolectricTestRunner::class)
class SettingImageTest {

    @Test
    fun settingReadsBackWhatItsSettersWroteAtTheirOffsets() {
        val setting = ThSetting("text".toByteArray(), 2)
        setting.setSampleInterval(15)
        setting.setMaxTemp(257)
        setting.setReportTimeZone(-5)
        setting.setOneOffLabel(true)
        val id = UUID.randomUUID()
        setting.setConfigId(id)
        setting.getFileFlags().setTempOnly(true)
        val bytes = setting.getBootBytes()
        // The boot image is 188 bytes. The interval is a big-endian short at offset 18 and the
        // maximum temperature one at offset 38.
        assertEquals(188, bytes.size)
        assertEquals(15.toShort(), ByteBuffer.wrap(bytes).getShort(18))
        assertEquals(257.toShort(), ByteBuffer.wrap(bytes).getShort(38))
        assertEquals(0x85.toByte(), bytes[135])
        // The bytes are read back at 0x400 through the factory, which gives a ThSetting here.
        val read = SettingsFactory.create(BaseLabelBuffer(SimulatedLabel(LabelSpec("L", "a")).memory), 0x400, bytes)
        read as ThSetting
        assertEquals(listOf<Any>(15.toShort(), 257.toShort(), (-5).toShort(), true, id),
            listOf(read.getSampleInterval(), read.getMaxTemp(), read.getReportTimeZone(), read.isOneOffLabel(), read.getConfigId()))
        // setTempOnly(true) leaves the final flag clear.
        assertFalse(read.getFileFlags().isFinal())
        assertArrayEquals("text".toByteArray(), read.getAppendBytes())
        // Zones keep their low four bits only.
        setting.setReportTimeZone(20)
        // 20 is 0x14, and its low four bits give 4.
        assertEquals(4.toShort(), setting.getReportTimeZone())
    }

    @Test
    fun flagBitsReadAsTheBuildersSetThem() {
        // Each builder starts from -1, all bits set, so each assertion shows only what its setter
        // changed.
        val time = DeviceSettings.TimeFlags(-1)
        time.setEnabled(true)
        assertTrue(time.isAbsolute() && !time.isRelative())
        val stop = DeviceSettings.StopFlags(-1)
        stop.setPaused(true)
        assertTrue(stop.isPaused() && !stop.isHeld())
        val file = DeviceSettings.FileFlags(-1)
        file.setTempOnly(false)
        assertTrue(file.isFinal() && file.isTemp() && file.isPermanent())
        val language = DeviceSettings.ReportFlags(-1)
        language.setChinese(true)
        assertTrue(language.isChinese)
        language.setEnglish(true)
        // English and Chinese share the report flags: setting English clears Chinese.
        assertFalse(language.isChinese)
        val warning = DeviceSettings.BootFlags(-1)
        warning.setAccumulate(true)
        assertTrue(warning.isAccumulate() && !warning.isSingle())
        // On all ones, accumulate clears just bit 1, giving 0xFD.
        assertEquals(0xFD.toByte(), warning.value())
    }

    @Test
    fun labelTimeIsBcdInGmt8BothWays() {
        val time = Calendar.getInstance(TimeZone.getTimeZone("GMT+8")).apply {
            clear()
            set(2026, Calendar.DECEMBER, 17, 20, 45, 1)
        }.timeInMillis
        val bcd = BcdCodec.toBcd(time)
        // Each two-digit field becomes one byte whose hex digits are its decimal digits, after a
        // leading zero byte. Decoding takes the seven bytes that follow.
        assertArrayEquals(byteArrayOf(0, 0x20, 0x26, 0x12, 0x17, 0x20, 0x45, 0x01), bcd)
        assertEquals(time, BcdCodec.bcd2CalendarGMT8(bcd.copyOfRange(1, 8)).timeInMillis)
        // Unwritten memory is no time.
        assertEquals(0L, BcdCodec.bcd2CalendarGMT8(ByteArray(7) { -1 }).timeInMillis)
    }

    @Test
    fun recordsAreReadUpToTheErasedSlot() {
        val setting = ThSetting(ByteArray(4), 2).getBootBytes()
        val page = ByteBuffer.allocate(4096)
        page.put(setting)
        page.put(ByteArray(4096 - setting.size) { -1 })
        for (sn in 0..1) {
            page.position(setting.size + sn * 16)
            // Each 16-byte slot holds a serial byte and seven BCD time bytes, the start address,
            // and the next record's address. -1 in the last field means none.
            page.put(byteArrayOf(sn.toByte(), 0x20, 0x26, 0x12, 0x17, 0x08, 0x00, 0x00))
            page.putInt(0x2000 + sn * 40)
            page.putInt(if (sn == 0) 0x2028 else -1)
        }
        val records = ThSettingRecords(0x400, page.array(), false).getRecords()
        // The slots start at 0x2000 and 0x2000 + 40 = 0x2028. Slot 0 links to 0x2028, and slot 1
        // has no link, so its serialOrNull is null.
        assertEquals(listOf(0x2000, 0x2028), records.map { it.startAddr })
        assertEquals(listOf(0x2028, null), records.map { it.serialOrNull })
        assertTrue(records.all { it.isValid })
        // An image that ends with the erased marker, and one whose first slot is zeroed (read on a
        // thread of its own, so that a scan that never ends fails).
        assertEquals(2, ThSettingRecords(0x400, page.array().copyOf(setting.size + 40), false).getRecords().size)
        val zeroed = page.array().apply { fill(0, setting.size, setting.size + 16) }
        var afterZeroed: List<Int>? = null
        // The join waits at most 10 seconds, so a scan that never ends leaves afterZeroed null and
        // the assertion fails. The zeroed first slot is skipped.
        thread(isDaemon = true) { afterZeroed = ThSettingRecords(0x400, zeroed, false).getRecords().map { it.startAddr } }.join(10_000)
        assertEquals(listOf(0x2028), afterZeroed)
    }

    @Test
    fun emptyRegionGivesTheNfcSettingAndRecyclableOneTheRecords() {
        val id = UUID.randomUUID()
        val nfc = ThermoSetting(ByteArray(2)).apply { setConfigId(id) }.getBootBytes()
        assertEquals(id, ThermoSetting(0, nfc).getConfigId())
        // A region of 0xFF bytes makes the factory read the bytes as the NFC ThermoSetting.
        assertTrue(SettingsFactory.create(BaseLabelBuffer(ByteArray(256) { -1 }), 0, nfc) is ThermoSetting)
        val recyclable = BaseLabelBuffer(SimulatedLabel(LabelSpec("L", "a", recyclable = true)).memory)
        val page = ThSetting(ByteArray(2), 2).getBootBytes() + ByteArray(64) { -1 }
        // On a recyclable label, a ThSetting page gives ThSettingRecords.
        assertTrue(SettingsFactory.create(recyclable, 0x400, page) is ThSettingRecords)
    }
}
